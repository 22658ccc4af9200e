/*
 * Holds measured size and overlay paddings, takes preview size and mode, and recomputes the finder
 * on request.
 */
package io.gallero.sdk.camera

interface IFinderCoreMath {
    var measuredWidth: Int
    var measuredHeight: Int
    var overlayLeftPadding: Int
    var overlayTopPadding: Int
    var overlayRightPadding: Int
    var overlayBottomPadding: Int

    fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: CameraPreviewMode)

    fun recalculate()
}
