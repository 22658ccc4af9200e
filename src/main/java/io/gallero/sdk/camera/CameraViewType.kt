package io.gallero.sdk.camera

/**
 * The camera view that GalleroCameraContainerView hosts: CameraX, the legacy android.hardware.Camera
 * view, or the simulated camera.
 */
sealed class CameraViewType {
    /**
     * These are data objects, so each compares by identity and prints its own name.
     */
    data object CameraX : CameraViewType()
    data object CwacCamera : CameraViewType()
    data object Mock : CameraViewType()
}
