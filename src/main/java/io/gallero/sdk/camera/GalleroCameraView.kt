/*
 * Drives the android.hardware.Camera API behind a SurfaceView. onResume picks the camera that
 * faces as cameraModule asks, then sets preview size, picture size, JPEG quality and zoom range.
 * It then applies the shared settings and the orientation and starts the preview with a frame
 * callback. Each preview frame goes to deliverFrame with previewDegrees, and each JPEG from snap
 * goes to deliverPicture before the preview restarts. The one Camera is held in camera: onPause,
 * reopen and detaching release it and report it closed. The surface callbacks attach or stop the
 * preview as the surface comes and goes, and the camera stays open through them.
 */
@file:Suppress("DEPRECATION")

package io.gallero.sdk.camera

import android.content.Context
import android.graphics.Rect
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView

import io.gallero.sdk.ui.camera.AbstractGalleroCameraView
import io.gallero.sdk.ui.camera.AutoFocusListener

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The legacy camera view, on android.hardware.Camera: onResume opens the camera of the chosen
 * module and starts its preview, onPause releases it.
 */
class GalleroCameraView(context: Context) : AbstractGalleroCameraView(context), SurfaceHolder.Callback {

    private val surfaceView = SurfaceView(context)
    /**
     * Null while closed; onResume sets it only after Camera.open succeeds and onPause clears it,
     * so the methods here return early or do nothing on null.
     */
    var camera: Camera? = null
        private set
    /**
     * Reused holder: the camera search fills it for each candidate, so onResume reloads it for the
     * chosen id before isFront and previewDegrees read it.
     */
    private val cameraInfo = Camera.CameraInfo()
    /**
     * Preview size actually set on the camera; zero until the first open, which makes onLayout
     * give the surface the whole view.
     */
    private var previewWidth = 0
    private var previewHeight = 0

    init {
        addView(surfaceView)
        surfaceView.holder.addCallback(this)
    }

    private val isFront get() = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
    /**
     * Recomputed on each read, so it follows the display, or lockedPreviewRotation once that is
     * set.
     */
    private val previewDegrees get() = rotationDegrees(cameraInfo.orientation, isFront, lockedPreviewRotation)

    fun onResume() {
        // Already open: a second call would try to open the same camera again.
        if (camera != null) return
        val facing = if (cameraModule == CameraModule.FRONT) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        // Takes the first id with the wanted facing; if none matches, id 0 is used whatever its
        // facing.
        val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, cameraInfo)
            cameraInfo.facing == facing
        } ?: 0
        // Camera.open throws RuntimeException when the camera is busy or missing; the failure is
        // reported as closed and no camera is kept.
        val camera = try {
            Camera.getCameraInfo(cameraId, cameraInfo)
            Camera.open(cameraId)
        } catch (e: RuntimeException) {
            logger.e(TAG, "Camera $cameraId could not be opened", e)
            setCameraOpened(false)
            return
        }
        this.camera = camera
        val parameters = camera.parameters
        val wanted = liveScannerResolution
        // Nearest supported preview size by summed width and height difference: for 1280x720,
        // 1280x960 (distance 240) wins over 1920x1080 (distance 1000).
        parameters.supportedPreviewSizes.minByOrNull { abs(it.width - wanted.width) + abs(it.height - wanted.height) }?.let {
            parameters.setPreviewSize(it.width, it.height)
        }
        if (forceMaxSnappingSize) {
            parameters.supportedPictureSizes.maxByOrNull { it.width * it.height }?.let { parameters.setPictureSize(it.width, it.height) }
        }
        parameters.jpegQuality = if (forceMaxSnappingQuality) 100 else 90
        camera.parameters = parameters
        previewWidth = parameters.previewSize.width
        previewHeight = parameters.previewSize.height
        // zoomRatios are in hundredths, so ratios from 100 to 400 give ZoomRange(1.0, 4.0); a
        // camera without zoom gets the 1x range.
        supportedZoomRange = if (parameters.isZoomSupported) {
            ZoomRange(parameters.zoomRatios.first() / 100f, parameters.zoomRatios.last() / 100f)
        } else {
            ZoomRange(1f, 1f)
        }
        // Settings and orientation go in before the preview starts, so the first frames already
        // use them.
        applySettings()
        applyOrientationLock()
        // When the surface is not ready yet, surfaceCreated attaches it later.
        if (surfaceView.holder.surface?.isValid == true) camera.setPreviewDisplay(surfaceView.holder)
        startFrames(camera)
        // The preview size is now known, so onLayout can size the surface to its aspect ratio.
        requestLayout()
        setCameraOpened(true)
    }

    fun onPause() {
        val camera = camera ?: return
        // The frame callback is cleared before release, so no frame reaches deliverFrame from a
        // released camera.
        camera.setPreviewCallback(null)
        camera.stopPreview()
        camera.release()
        this.camera = null
        setCameraOpened(false)
    }

    private fun startFrames(camera: Camera) {
        // Width, height and degrees are read per frame, so a reopen or an orientation change
        // applies from the next frame on.
        camera.setPreviewCallback { data, _ ->
            deliverFrame(data, previewWidth, previewHeight, previewDegrees)
        }
        camera.startPreview()
    }

    override fun startPreview() {
        // With no camera, starting the preview opens one through onResume.
        camera?.let { startFrames(it) } ?: onResume()
    }

    override fun stopPreview() {
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
    }

    /**
     * A full release and open, needed because module, preview size, picture size and quality are
     * read only in onResume.
     */
    override fun reopen() {
        onPause()
        onResume()
    }

    override fun applySettings() {
        val camera = camera ?: return
        val parameters = camera.parameters
        val focusModes = parameters.supportedFocusModes.orEmpty()
        // Preference order: macro only while the minimum focus distance is locked, then continuous
        // picture, then auto; if none is supported, the current mode stays.
        val focusMode = listOf(
            Camera.Parameters.FOCUS_MODE_MACRO.takeIf { minFocusDistanceLocked },
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_AUTO
        ).firstOrNull { it in focusModes }
        focusMode?.let { parameters.focusMode = it }
        parameters.flashMode = if (flashEnabled) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        if (parameters.isZoomSupported) {
            // Picks the zoom index whose ratio is nearest to zoomLevel in hundredths: zoomLevel
            // 2.0 with ratios [100, 150, 200, 250] gives index 2.
            parameters.zoom = parameters.zoomRatios.indices.minBy { abs(parameters.zoomRatios[it] - zoomLevel * 100) }
        }
        // Exposure and white balance are locked while auto adjustment is off and released when it
        // is on.
        if (parameters.isAutoExposureLockSupported) parameters.autoExposureLock = !snappingAutoAdjustment
        if (parameters.isAutoWhiteBalanceLockSupported) parameters.autoWhiteBalanceLock = !snappingAutoAdjustment
        camera.parameters = parameters
        camera.enableShutterSound(shutterSound)
    }

    // The legacy camera plays its own shutter sound, as enableShutterSound sets it.
    override fun playShutterSound() {}

    override fun applyOrientationLock() {
        // For the front camera the display orientation is the reverse angle of previewDegrees: 270
        // gives 90.
        camera?.setDisplayOrientation(if (isFront) (360 - previewDegrees) % 360 else previewDegrees)
        requestLayout()
    }

    override fun focusAt(x: Float, y: Float, listener: AutoFocusListener) {
        val camera = camera ?: return
        val parameters = camera.parameters
        // Without focus area support, or before layout, the camera focuses with its own default
        // area.
        if (parameters.maxNumFocusAreas > 0 && width > 0 && height > 0) {
            // Camera areas run from -1000 to 1000 across the preview.
            val centerX = (x / width * 2000 - 1000).toInt()
            val centerY = (y / height * 2000 - 1000).toInt()
            // A 200-unit square around the point, clipped to the range: a tap at the left edge
            // gives centerX -1000, left -1000 and right -900.
            val area = Rect(max(centerX - 100, -1000), max(centerY - 100, -1000), min(centerX + 100, 1000), min(centerY + 100, 1000))
            parameters.focusAreas = listOf(Camera.Area(area, 1000))
        }
        // Auto mode for this one run; continuousFocus restores the mode chosen by applySettings.
        if (Camera.Parameters.FOCUS_MODE_AUTO in parameters.supportedFocusModes.orEmpty()) parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        camera.parameters = parameters
        // The listener is told when the run ends, whether focus succeeded or not.
        camera.autoFocus { _, _ -> listener.onAutoFocusCompleted() }
    }

    override fun continuousFocus() {
        camera?.cancelAutoFocus()
        applySettings()
    }

    override fun snap(isCapturedAutomatically: Boolean) {
        val camera = camera ?: return
        // The orientation is fixed when snap is called, from lockedPictureRotation or from the
        // current display.
        val orientation = rotationDegrees(cameraInfo.orientation, isFront, lockedPictureRotation)
        // The shutter callback marks the capture start and no raw callback is asked for. The JPEG
        // callback delivers the bytes and then restarts the preview, which the legacy camera stops
        // after each picture.
        camera.takePicture({ captureStarted() }, null) { data, _ ->
            deliverPicture(data, orientation, isCapturedAutomatically)
            startPreview()
        }
    }

    /** Lays the preview out at its own aspect ratio: cropped to fill the view, or fitted inside it. */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        if (previewWidth == 0 || previewHeight == 0) {
            surfaceView.layout(0, 0, width, height)
            return
        }
        // A sideways rotation swaps the frame's sides, so a 1280x720 preview at 90 degrees is laid
        // out as 720x1280. In a 1080x2000 view, FILL_IN scales it by 1.5625 to 1125x2000,
        // overhanging by 22 pixels at each side. FIT_IN scales it by 1.5 to 1080x1920, leaving 40
        // pixels at top and bottom.
        val sideways = previewDegrees % 180 != 0
        val frameWidth = if (sideways) previewHeight else previewWidth
        val frameHeight = if (sideways) previewWidth else previewHeight
        val widthScale = width.toFloat() / frameWidth
        val heightScale = height.toFloat() / frameHeight
        val scale = if (previewMode == CameraPreviewMode.FILL_IN) max(widthScale, heightScale) else min(widthScale, heightScale)
        val scaledWidth = (frameWidth * scale).toInt()
        val scaledHeight = (frameHeight * scale).toInt()
        surfaceView.layout((width - scaledWidth) / 2, (height - scaledHeight) / 2, (width + scaledWidth) / 2, (height + scaledHeight) / 2)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Attaches the new surface to a camera that was opened before the surface existed.
        camera?.run {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * Only the preview stops; the camera stays open until onPause.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    /**
     * Leaving the window releases the camera, so it is not held while the view is gone.
     */
    override fun onDetachedFromWindow() {
        onPause()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val TAG = "GalleroCameraView"
    }
}
