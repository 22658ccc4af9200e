package io.gallero.sdk.ui.camera

import io.gallero.sdk.camera.CameraOpenCallback

/**
 * Hands the open call to the wrapped callback on the container's UI thread.
 */
class CameraOpenCallbackWrapper(
    private val container: GalleroCameraContainerView,
    private val callback: CameraOpenCallback
) : CameraOpenCallback {
    /**
     * post queues the call, so it runs later even when already on the UI thread.
     */
    override fun onCameraOpened() {
        container.post { callback.onCameraOpened() }
    }
}
