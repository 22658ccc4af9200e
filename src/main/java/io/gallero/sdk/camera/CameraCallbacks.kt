package io.gallero.sdk.camera

/** Told when the camera has opened. */
fun interface CameraOpenCallback {
    /**
     * A single-method interface, so a Kotlin lambda can be passed.
     */
    fun onCameraOpened()
}

/** Told true when the camera opens, false when it closes, is released or fails to open. */
fun interface CameraStateCallback {
    fun onCameraStateChanged(opened: Boolean)
}

/** Told when takePicture has been accepted. */
fun interface CameraTakePictureCallback {
    fun onTakePictureCalled()
}

/** Told when the shutter fires, after any focus run and delay. */
fun interface CaptureCallback {
    fun onCaptureStarted()
}

/**
 * Gets the JPEG bytes, the clockwise degrees that turn the image upright and the flag that was
 * given to takePicture.
 */
abstract class BasePictureCallback {
    /**
     * The legacy view fixes imageOrientation when snap is called; CameraX takes it from the
     * captured image.
     */
    abstract fun onPictureTaken(image: ByteArray, imageOrientation: Int, isCapturedAutomatically: Boolean)
}

/** Gets each live preview frame, in NV21, while the preview runs. */
fun interface FrameHandler {
    /**
     * When square frames are on, width and height are both the cut side.
     */
    fun handleFrame(frame: ByteArray, width: Int, height: Int, frameOrientation: Int)
}
