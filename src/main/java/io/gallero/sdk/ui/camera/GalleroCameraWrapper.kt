/*
 * Lets a frame layout, inflatable from XML, stand in for a camera view that is assigned later
 * through galleroCameraView. Each call goes straight to that view and follows its threading and
 * open-state rules. Calls made while the view is unset are neither kept nor replayed, so
 * callbacks, handlers and settings given then do not reach a view assigned afterwards. A new view
 * needs its callbacks and settings given again.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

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
import io.gallero.sdk.exceptions.camera.CameraConfigurationException

/**
 * Forwards each member of IGalleroCameraView to galleroCameraView; with no view a call does
 * nothing and a getter gives its empty value. The members that GalleroCameraContainerView
 * overrides itself are left to it.
 */
abstract class GalleroCameraWrapper(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), IGalleroCameraView {

    /**
     * Public and settable at any time; registrations made on an earlier view stay on that view.
     */
    var galleroCameraView: IGalleroCameraView? = null

    /**
     * Null is forwarded as is, and the shared view stores it as having no capture callback.
     */
    override fun setCaptureCallback(captureCallback: CaptureCallback?) {
        galleroCameraView?.setCaptureCallback(captureCallback)
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        galleroCameraView?.setCameraOpenCallback(cameraOpenCallback)
    }

    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        galleroCameraView?.addCameraStateCallback(cameraStateCallback)
    }

    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        galleroCameraView?.removeCameraStateCallback(cameraStateCallback)
    }

    /**
     * A frame handler added while no view is set never gets frames from a later view.
     */
    override fun addFrameHandler(frameHandler: FrameHandler) {
        galleroCameraView?.addFrameHandler(frameHandler)
    }

    override fun removeFrameHandler(frameHandler: FrameHandler) {
        galleroCameraView?.removeFrameHandler(frameHandler)
    }

    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        galleroCameraView?.addTakePictureCallback(cameraTakePictureCallback)
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        galleroCameraView?.removeTakePictureCallback(cameraTakePictureCallback)
    }

    override fun addPictureCallback(pictureCallback: BasePictureCallback) {
        galleroCameraView?.addPictureCallback(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: BasePictureCallback) {
        galleroCameraView?.removePictureCallback(pictureCallback)
    }

    override fun autoFocus() {
        galleroCameraView?.autoFocus()
    }

    override fun continuousFocus() {
        galleroCameraView?.continuousFocus()
    }

    override fun takePicture(acquireFocus: Boolean) {
        galleroCameraView?.takePicture(acquireFocus)
    }

    /**
     * The automatic flag is forwarded unchanged, so picture callbacks see it as given.
     */
    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        galleroCameraView?.takePicture(acquireFocus, isCapturedAutomatically)
    }

    override fun usePinchToZoom(usePinchToZoom: Boolean) {
        galleroCameraView?.usePinchToZoom(usePinchToZoom)
    }

    /**
     * The shared view reopens for the new module only if its camera is already open.
     */
    override fun setCameraModule(cameraModule: CameraModule) {
        galleroCameraView?.setCameraModule(cameraModule)
    }

    /**
     * Unlike the other setters, a missing view is reported as a failure, so the caller can tell
     * that the range was not applied.
     */
    override fun setPhysicalZoomRange(zoomRange: ZoomRange): Result<Unit> =
        galleroCameraView?.setPhysicalZoomRange(zoomRange)
            ?: Result.failure(CameraConfigurationException("No camera view to set the zoom range on"))

    override fun setShutterSound(enabled: Boolean) {
        galleroCameraView?.setShutterSound(enabled)
    }

    /**
     * Without a view, starting or stopping has no effect and no camera state change is reported.
     */
    override fun startPreview() {
        galleroCameraView?.startPreview()
    }

    override fun stopPreview() {
        galleroCameraView?.stopPreview()
    }

    override fun restartPreview() {
        galleroCameraView?.restartPreview()
    }

    override fun setPreviewMode(mode: CameraPreviewMode) {
        galleroCameraView?.setPreviewMode(mode)
    }

    override fun useFlash(useFlash: Boolean) {
        galleroCameraView?.useFlash(useFlash)
    }

    /**
     * Reports the flash as off when there is no view.
     */
    override fun isFlashEnabled(): Boolean = galleroCameraView?.isFlashEnabled() ?: false

    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        galleroCameraView?.setAutoFocusOnTouch(autoFocusOnTouch)
    }

    override fun unlockOrientation() {
        galleroCameraView?.unlockOrientation()
    }

    override fun lockToPortrait(lockPicture: Boolean) {
        galleroCameraView?.lockToPortrait(lockPicture)
    }

    override fun lockToLandscape(lockPicture: Boolean) {
        galleroCameraView?.lockToLandscape(lockPicture)
    }

    override fun lockMinFocusDistance(lock: Boolean) {
        galleroCameraView?.lockMinFocusDistance(lock)
    }

    override fun setForceMaxSnappingSize(enabled: Boolean) {
        galleroCameraView?.setForceMaxSnappingSize(enabled)
    }

    override fun setForceMaxSnappingQuality(enabled: Boolean) {
        galleroCameraView?.setForceMaxSnappingQuality(enabled)
    }

    override fun setSnappingAutoAdjustment(enabled: Boolean) {
        galleroCameraView?.setSnappingAutoAdjustment(enabled)
    }
}
