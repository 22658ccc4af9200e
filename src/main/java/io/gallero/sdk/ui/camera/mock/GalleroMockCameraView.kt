package io.gallero.sdk.ui.camera.mock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color

import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.ui.camera.AbstractGalleroCameraView
import io.gallero.sdk.ui.camera.AutoFocusListener

import java.io.ByteArrayOutputStream

/**
 * The library's own simulated camera, for where there is no camera (an emulator, a test). It has
 * no lens: it opens when its preview starts, makes plain grey NV21 frames while the preview runs,
 * brighter with the flash on, and snaps a JPEG of its own size, or of MAX_SNAPPING_WIDTH x
 * MAX_SNAPPING_HEIGHT when the largest size is forced.
 */
class GalleroMockCameraView(context: Context) : AbstractGalleroCameraView(context) {

    /**
     * Each run delivers one NV21 frame at the current live-scanner size, then posts itself again.
     * Only removing the callback ends the loop.
     */
    private val frameTask = object : Runnable {
        override fun run() {
            val width = liveScannerResolution.width
            val height = liveScannerResolution.height
            // The first width*height bytes are luma and the other half as many are chroma at 128,
            // the neutral value, so the frame is plain grey. At 640x480 that is 307200 + 153600 =
            // 460800 bytes.
            val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) luma().toByte() else 128.toByte() }
            deliverFrame(frame, width, height, rotationDegrees(0, false, lockedPreviewRotation))
            // stopPreview removes this post, and that is the only thing that ends the frame loop.
            mainHandler.postDelayed(this, FRAME_INTERVAL_MS)
        }
    }

    init {
        // Zoom can go from 1x to MAX_ZOOM, so a range below 1 or above 4 is not accepted.
        supportedZoomRange = ZoomRange(1f, MAX_ZOOM)
        setBackgroundColor(Color.DKGRAY)
    }

    /**
     * Luma is 200 with the flash on and 128 without, so flash frames and pictures come out
     * brighter.
     */
    private fun luma() = if (flashEnabled) 200 else 128

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startPreview()
    }

    override fun onDetachedFromWindow() {
        // Stopping here means no frame is posted after the view leaves the window.
        stopPreview()
        super.onDetachedFromWindow()
    }

    override fun startPreview() {
        // The open callback fires only on the first start, not on every repeated start.
        if (!isCameraOpen) setCameraOpened(true)
        // Removing any pending run before posting keeps to one frame loop; without it, a second
        // startPreview would double the frame rate.
        mainHandler.removeCallbacks(frameTask)
        mainHandler.post(frameTask)
    }

    override fun stopPreview() {
        mainHandler.removeCallbacks(frameTask)
        if (isCameraOpen) setCameraOpened(false)
    }

    override fun focusAt(x: Float, y: Float, listener: AutoFocusListener) {
        // Focus "completes" at once, but it is posted, so the listener runs after focusAt has
        // returned.
        mainHandler.post { listener.onAutoFocusCompleted() }
    }

    override fun continuousFocus() {}

    override fun applySettings() {}

    override fun snap(isCapturedAutomatically: Boolean) {
        captureStarted()
        // Bitmap.createBitmap throws for a zero width or height, as this view has before layout,
        // so each side is at least 1.
        val (snapWidth, snapHeight) = if (forceMaxSnappingSize) MAX_SNAPPING_WIDTH to MAX_SNAPPING_HEIGHT else width.coerceAtLeast(1) to height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(snapWidth, snapHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(luma(), luma(), luma()))
        val jpeg = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, if (forceMaxSnappingQuality) 100 else 90, jpeg)
        // The JPEG bytes are already in the stream, so the bitmap can be freed before delivery.
        bitmap.recycle()
        deliverPicture(jpeg.toByteArray(), rotationDegrees(0, false, lockedPictureRotation), isCapturedAutomatically)
    }

    companion object {
        const val MAX_SNAPPING_WIDTH = 4000
        const val MAX_SNAPPING_HEIGHT = 3000
        const val MAX_ZOOM = 4f
        /**
         * 33 ms gives about 30 frames a second.
         */
        private const val FRAME_INTERVAL_MS = 33L
    }
}
