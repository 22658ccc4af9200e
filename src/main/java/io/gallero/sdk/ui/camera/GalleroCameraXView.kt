/*
 * Runs the camera through CameraX bound to lifecycleOwner, so CameraX opens and closes the camera
 * along with that lifecycle. startPreview gets the process camera provider on the main thread.
 * bind then rebuilds Preview, ImageCapture and ImageAnalysis from the current settings, binds them
 * with the front or back selector and reports the camera open. Analysis frames are turned into
 * NV21 on one background thread and passed to deliverFrame, while snap reads the JPEG on the main
 * thread and calls deliverPicture. Live settings go through cameraControl and Camera2 interop;
 * rotation is set on the use cases while locked, and otherwise left to orientationTracker.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.util.Size

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.ZoomRange

import java.util.concurrent.Executors

/**
 * The camera view on CameraX: startPreview binds a Preview, an ImageCapture and an ImageAnalysis
 * to the lifecycleOwner. OrientationTracker turns their target rotation with the device while
 * the view is shown and its orientation is not locked.
 */
class GalleroCameraXView(context: Context) : AbstractGalleroCameraView(context) {

    /**
     * Gets the zoom level after a pinch, already clamped to the allowed range.
     */
    fun interface PinchToZoomCallback {
        fun onZoomLevelChanged(zoomLevel: Float)
    }

    private val previewView = PreviewView(context)
    /**
     * This view enables it only while it is attached and its orientation is not locked.
     */
    val orientationTracker = OrientationTracker(this, context)

    /**
     * Null until bind finishes and again after unbind; applySettings, focusAt and continuousFocus
     * do nothing while it is null.
     */
    @JvmField
    var camera: Camera? = null
    @JvmField
    var imageCapture: ImageCapture? = null
    @JvmField
    var imageAnalysis: ImageAnalysis? = null
    private var preview: Preview? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private val mainExecutor = ContextCompat.getMainExecutor(context)
    /**
     * One thread, so analyzer calls never overlap and frames reach deliverFrame one at a time, off
     * the main thread.
     */
    private val analysisExecutor by lazy { Executors.newSingleThreadExecutor() }

    init {
        addView(previewView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A locked orientation keeps the tracker off, even after the view is attached again.
        if (lockedPreviewRotation == null) orientationTracker.enable()
    }

    override fun onDetachedFromWindow() {
        orientationTracker.disable()
        super.onDetachedFromWindow()
    }

    override fun startPreview() {
        // Without a lifecycleOwner nothing is bound and the open state is unchanged.
        val owner = lifecycleOwner ?: return logger.d(TAG, "No lifecycleOwner to bind the camera to")
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // The provider future completes later; the listener runs on the main executor, and any
        // failure in bind is reported as closed.
        providerFuture.addListener({
            try {
                bind(providerFuture.get(), owner)
            } catch (e: Exception) {
                logger.e(TAG, "Binding the camera failed", e)
                setCameraOpened(false)
            }
        }, mainExecutor)
    }

    private fun bind(provider: ProcessCameraProvider, owner: androidx.lifecycle.LifecycleOwner) {
        // Stored before unbind, so the use cases from an earlier bind are removed before the new
        // ones are built.
        cameraProvider = provider
        unbind()
        val preview = Preview.Builder().build()
        preview.surfaceProvider = previewView.surfaceProvider
        // Forced quality gives quality-first capture at JPEG quality 100; otherwise capture
        // favours latency at 90.
        val captureBuilder = ImageCapture.Builder()
            .setCaptureMode(if (forceMaxSnappingQuality) ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY else ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setJpegQuality(if (forceMaxSnappingQuality) 100 else 90)
        // A forced size asks for the highest capture resolution, even above those that keep the
        // normal capture rate.
        if (forceMaxSnappingSize) {
            captureBuilder.setResolutionSelector(
                ResolutionSelector.Builder()
                    .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
                    .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
                    .build()
            )
        }
        val frameSize = Size(liveScannerResolution.width, liveScannerResolution.height)
        // The analysis size is the one nearest liveScannerResolution, higher sizes tried before
        // lower. Only the latest frame is kept, so slow handlers make frames drop rather than
        // queue.
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(ResolutionStrategy(frameSize, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                    .build()
            )
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(analysisExecutor) { image ->
            deliverFrame(image.toNv21(), image.width, image.height, image.imageInfo.rotationDegrees)
            // The image is closed after delivery, since CameraX sends no further analysis frame
            // while one is still open.
            image.close()
        }
        val selector = if (cameraModule == CameraModule.FRONT) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        val imageCapture = captureBuilder.build()
        val camera = provider.bindToLifecycle(owner, selector, preview, imageCapture, analysis)
        this.preview = preview
        this.imageCapture = imageCapture
        this.imageAnalysis = analysis
        this.camera = camera
        // zoomState may have no value yet, in which case supportedZoomRange keeps its earlier
        // value.
        camera.cameraInfo.zoomState.value?.let { supportedZoomRange = ZoomRange(it.minZoomRatio, it.maxZoomRatio) }
        // applySettings needs camera, so it runs after the fields are stored; setCameraOpened
        // comes last, so callbacks find a bound camera.
        applySettings()
        applyOrientationLock()
        setCameraOpened(true)
    }

    private fun unbind() {
        // Unbinds only this view's use cases, not others bound to the same provider.
        cameraProvider?.unbind(*listOfNotNull(preview, imageCapture, imageAnalysis).toTypedArray())
        camera = null
    }

    override fun stopPreview() {
        unbind()
        // The closed state is reported once, not again on repeated stops.
        if (isCameraOpen) setCameraOpened(false)
    }

    override fun applySettings() {
        val camera = camera ?: return
        // zoomLevel has already been clamped by setPhysicalZoom, so it is passed as it is.
        camera.cameraControl.enableTorch(flashEnabled)
        camera.cameraControl.setZoomRatio(zoomLevel)
        // CameraX has no plain setter for a fixed focus distance or for locked exposure and white
        // balance, so these go through Camera2 interop.
        val options = CaptureRequestOptions.Builder()
        // Focus is fixed at the lens's minimum focus distance, given in diopters, where a higher
        // value is nearer; a missing value falls back to 0.
        if (minFocusDistanceLocked) {
            val minFocusDistance = Camera2CameraInfo.from(camera.cameraInfo)
                .getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
            options.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
            options.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, minFocusDistance)
        }
        if (!snappingAutoAdjustment) {
            options.setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, true)
            options.setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, true)
        }
        // Setting captureRequestOptions replaces all earlier interop options, so options for flags
        // that are now off are dropped on this call.
        Camera2CameraControl.from(camera.cameraControl).captureRequestOptions = options.build()
    }

    override fun applyOrientationLock() {
        val rotation = lockedPreviewRotation
        if (rotation == null) {
            // The tracker starts here only while attached; otherwise onAttachedToWindow starts it.
            if (isAttachedToWindow) orientationTracker.enable()
            return
        }
        orientationTracker.disable()
        // Set to -1, a value that is not among orientationAngles.
        orientationTracker.lastSnappedAngle = -1
        preview?.targetRotation = rotation
        imageAnalysis?.targetRotation = rotation
        // The capture rotation is set only while the picture is locked; otherwise it stays as it
        // was.
        lockedPictureRotation?.let { imageCapture?.targetRotation = it }
    }

    override fun setPreviewMode(mode: CameraPreviewMode) {
        super.setPreviewMode(mode)
        // FILL_IN maps to FILL_CENTER, which crops; FIT_IN maps to FIT_CENTER.
        previewView.scaleType = if (mode == CameraPreviewMode.FIT_IN) PreviewView.ScaleType.FIT_CENTER else PreviewView.ScaleType.FILL_CENTER
    }

    override fun focusAt(x: Float, y: Float, listener: AutoFocusListener) {
        val camera = camera ?: return
        // The point factory needs the display, so focus is skipped while the view is detached.
        val display = display ?: return
        val pointFactory = PreviewViewMeteringPointFactory(
            display, camera.cameraInfo, preview?.resolutionInfo?.resolution,
            previewView.scaleType, previewView.width, previewView.height
        )
        // The view point is mapped, through the preview's scale type and size, to a metering point
        // for one focus and metering action.
        val focus = camera.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(pointFactory.createPoint(x, y)).build())
        // The listener runs on the main thread once the action ends, also when it fails or is
        // cancelled.
        focus.addListener({ listener.onAutoFocusCompleted() }, mainExecutor)
    }

    override fun continuousFocus() {
        // Cancels any focus and metering action that is still running.
        camera?.cameraControl?.cancelFocusAndMetering()
    }

    override fun snap(isCapturedAutomatically: Boolean) {
        val imageCapture = imageCapture ?: return
        imageCapture.takePicture(mainExecutor, object : ImageCapture.OnImageCapturedCallback() {
            // Runs on the main executor, so the shutter sound and the animation happen on the UI
            // thread.
            override fun onCaptureStarted() = captureStarted()

            override fun onCaptureSuccess(image: ImageProxy) {
                val buffer = image.planes[0].buffer
                // JPEG data comes as one plane, and the bytes are copied before close, which
                // releases the buffer.
                val jpeg = ByteArray(buffer.remaining()).also { buffer.get(it) }
                val orientation = image.imageInfo.rotationDegrees
                image.close()
                // deliverPicture runs after close, with the rotation that turns the JPEG upright.
                deliverPicture(jpeg, orientation, isCapturedAutomatically)
            }

            override fun onError(exception: ImageCaptureException) {
                // A failed capture is only logged, and the picture callbacks get nothing.
                logger.e(TAG, "Taking the picture failed", exception)
            }
        })
    }

    /** Copies a YUV_420_888 image into NV21: the Y rows, then V and U interleaved. */
    private fun ImageProxy.toNv21(): ByteArray {
        // A 640x480 image gives 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
        val nv21 = ByteArray(width * height * 3 / 2)
        val (yPlane, uPlane, vPlane) = planes
        var index = 0
        for (row in 0 until height) {
            // Absolute reads with row and pixel strides skip row padding and handle both planar
            // and interleaved chroma.
            for (column in 0 until width) nv21[index++] = yPlane.buffer.get(row * yPlane.rowStride + column * yPlane.pixelStride)
        }
        for (row in 0 until height / 2) {
            for (column in 0 until width / 2) {
                // NV21 puts V before U in each pair, and one pair serves a 2x2 block of pixels.
                nv21[index++] = vPlane.buffer.get(row * vPlane.rowStride + column * vPlane.pixelStride)
                nv21[index++] = uPlane.buffer.get(row * uPlane.rowStride + column * uPlane.pixelStride)
            }
        }
        return nv21
    }

    companion object {
        private const val TAG = "GalleroCameraXView"

        /** The device angles that OrientationTracker snaps to. */
        @JvmField
        val orientationAngles = intArrayOf(0, 90, 180, 270)
    }
}
