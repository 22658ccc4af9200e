package io.gallero.sdk.ui.camera

/**
 * The sizes that live frames handed to frame handlers can have.
 */
enum class CameraLiveScannerResolution(val width: Int, val height: Int) {
    /**
     * The legacy view picks the supported preview size nearest these; CameraX takes the closest
     * higher size, then the closest lower.
     */
    RESOLUTION_640_480(640, 480),
    RESOLUTION_1280_720(1280, 720),
    RESOLUTION_1920_1080(1920, 1080)
}
