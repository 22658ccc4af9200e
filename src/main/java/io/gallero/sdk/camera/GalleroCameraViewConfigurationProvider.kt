package io.gallero.sdk.camera

/**
 * Chooses the camera view type that a GalleroCameraContainerView hosts when it is created.
 */
object GalleroCameraViewConfigurationProvider {
    /**
     * CameraX unless this is set before a container is created.
     */
    var cameraViewType: CameraViewType = CameraViewType.CameraX
}
