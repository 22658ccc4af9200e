package io.gallero.sdk.camera

/**
 * FILL_IN fills the view with the preview and crops it; FIT_IN fits the whole preview inside it.
 */
enum class CameraPreviewMode { FILL_IN, FIT_IN }
