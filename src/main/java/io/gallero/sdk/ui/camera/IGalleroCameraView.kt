package io.gallero.sdk.ui.camera

import androidx.lifecycle.LifecycleOwner

import io.gallero.common.Result
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.ZoomRange

/**
 * Camera view contract that GalleroCameraContainerView implements by forwarding every call to
 * whichever concrete view it currently holds, so a call made before that view exists has no
 * effect.
 */
interface IGalleroCameraView {
    fun setCaptureCallback(captureCallback: CaptureCallback?)

    fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback)

    fun addCameraStateCallback(cameraStateCallback: CameraStateCallback)

    fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback)

    fun addFrameHandler(frameHandler: FrameHandler)

    fun removeFrameHandler(frameHandler: FrameHandler)

    /**
     * Gives back the attached handler of the requested class, or null when there is none.
     */
    fun <T : FrameHandler?> getAttachedFrameHandler(clazz: Class<T>): T?

    fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback)

    fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback)

    fun addPictureCallback(pictureCallback: BasePictureCallback)

    fun removePictureCallback(pictureCallback: BasePictureCallback)

    fun autoFocus()

    fun continuousFocus()

    fun takePicture(acquireFocus: Boolean)

    /**
     * The second flag marks a picture taken by automatic capture instead of by the user, so that
     * callbacks can tell the two apart.
     */
    fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean)

    fun usePinchToZoom(usePinchToZoom: Boolean)

    fun setLiveScannerResolution(scannerResolution: CameraLiveScannerResolution)

    fun setCameraModule(cameraModule: CameraModule)

    /**
     * Gives a Result in place of throwing, so a range the camera rejects can be handled by the
     * caller.
     */
    fun setPhysicalZoomRange(zoomRange: ZoomRange): Result<Unit>

    fun setPhysicalZoom(zoomLevel: Float)

    fun setShutterSound(enabled: Boolean)

    var supportedZoomRange: ZoomRange

    /**
     * The callback type belongs to the CameraX view, but the container forwards it to whatever
     * view it holds.
     */
    var pinchToZoomListener: GalleroCameraXView.PinchToZoomCallback?
    fun startPreview()
    fun stopPreview()
    fun restartPreview()
    /**
     * Pause in milliseconds after focus completes, before the picture is taken.
     */
    var delayAfterFocusCompleteMs: Long

    /**
     * Owner whose lifecycle the camera follows; the container forwards it to the current view.
     */
    var lifecycleOwner: LifecycleOwner?

    fun setPreviewMode(mode: CameraPreviewMode)

    fun useFlash(useFlash: Boolean)

    fun isFlashEnabled(): Boolean

    fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean)

    fun unlockOrientation()

    /**
     * lockPicture also fixes the orientation of the snapped image, not only the preview.
     */
    fun lockToPortrait(lockPicture: Boolean)

    fun lockToLandscape(lockPicture: Boolean)

    /**
     * Allow the user to force GalleroSDK to lock the minimum focus distance of the camera.
     *
     * @param lock whether to lock the min focus distance
     */
    fun lockMinFocusDistance(lock: Boolean)

    /**
     * Can be used for preferring the largest available snapping resolution for both live- and snapped images.
     * This might negatively influence the performance of the scanning on some devices.
     *
     * @param enabled  whether *Max* snapping resolution should be used
     */
    fun setForceMaxSnappingSize(enabled: Boolean)

    /**
     * Can be used for preferring the largest available snapping quality.
     * This might negatively influence the performance of the scanning on some devices.
     *
     * @param enabled  whether *Max* jpeg compression quality should be forced
     */
    fun setForceMaxSnappingQuality(enabled: Boolean)

    /**
     * Can be used for preventing the Camera appearing to take a series of photos (without any directly visible effects)
     * after snapping an image in some situations.
     */
    fun setSnappingAutoAdjustment(enabled: Boolean)

    /**
     * Allows setting the maximal number of frames per seconds that are being analyzed by the Analyzer function
     * of the GalleroCameraX View.
     */
    fun setAnalyzerFpsLimit(fps: Float)
    fun setSquareFrameSizeEnabled(enabled: Boolean)
    fun isSnapAnimationEnabled(enabled: Boolean)
}
