package io.gallero.sdk.ui.camera

import android.annotation.SuppressLint
import android.graphics.Point
import android.graphics.PointF
import android.util.Size
import android.view.Display
import android.view.Surface

import androidx.camera.core.CameraInfo
import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.MeteringPointFactory
import androidx.camera.view.PreviewView

import io.gallero.sdk.exceptions.camera.CameraConfigurationException

/**
 * MeteringPointFactory which computes point coordinates when used with PreviewView.
 *
 * When using PreviewView to display the camera preview, some extra transformations are needed
 * before converting the points.
 */
@SuppressLint("RestrictedApi")
class PreviewViewMeteringPointFactory(
    display: Display,
    cameraInfo: CameraInfo, resolution: Size?, scaleType: PreviewView.ScaleType,
    viewWidth: Int, viewHeight: Int
) :
    MeteringPointFactory() {
    private val meteringPointFactory: DisplayOrientedMeteringPointFactory?
    private val viewWidth: Float
    private val viewHeight: Float
    private val scaledWidth: Float
    private val scaledHeight: Float
    private val scaleType: PreviewView.ScaleType
    private val hasResolution: Boolean
    /**
     * Creates a new instance.
     *
     * @param display           the target Display
     * @param cameraInfo        the CameraInfo which is used for display rotation info
     * @param resolution        resolution of the preview, this might be different from the
     * resolution of SurfaceView in PreviewView
     * @param scaleType         scale type of the preview
     * @param viewWidth         width of PreviewView
     * @param viewHeight        height of PreviewView
     */
    init {
        this.viewWidth = viewWidth.toFloat()
        this.viewHeight = viewHeight.toFloat()
        this.scaleType = scaleType
        // With no resolution or a view of zero size, no scale can be computed, so no inner factory
        // is built and convertPoint takes its fallback path.
        if (resolution == null || viewWidth <= 0 || viewHeight <= 0) {
            hasResolution = false
            scaledHeight = 0.0f
            scaledWidth = 0.0f
            meteringPointFactory = null
        } else {
            hasResolution = true
            val displaySize = Point()
            display.getRealSize(displaySize)
            val displayRotation = display.rotation
            val displayWidth = displaySize.x
            val displayHeight = displaySize.y
            // A display whose natural orientation is portrait reports a portrait size at 0 and 180 degrees.
            val isNaturalPortrait = (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) &&
                displayWidth < displayHeight ||
                (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) &&
                displayWidth >= displayHeight
            // The camera resolution is given in sensor landscape terms, so a portrait display
            // needs width and height swapped.
            val isDisplayPortrait = if (isNaturalPortrait) {
                displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180
            } else {
                displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270
            }
            // Swap the preview dimensions so that they match the current display orientation.
            val previewWidth: Int
            val previewHeight: Int
            if (isDisplayPortrait) {
                previewWidth = resolution.height
                previewHeight = resolution.width
            } else {
                previewWidth = resolution.width
                previewHeight = resolution.height
            }

            // Calculate the scaled factor.
            val scale: Float
            // For FILL the larger factor covers the view and crops the overflow. For example,
            // 1080x1920 view and 1080x1440 preview give max(1, 1.333) = 1.333, so the scaled size
            // is 1440x1920.
            scale = if (scaleType == PreviewView.ScaleType.FILL_CENTER || scaleType == PreviewView.ScaleType.FILL_START || scaleType == PreviewView.ScaleType.FILL_END) {
                // PreviewView is using FILL_X, the preview is cropped and scaled to fill the
                // PreviewView.width/height
                Math.max(
                    this.viewWidth / previewWidth,
                    this.viewHeight / previewHeight
                )
            } else if (scaleType == PreviewView.ScaleType.FIT_CENTER || scaleType == PreviewView.ScaleType.FIT_START || scaleType == PreviewView.ScaleType.FIT_END
            ) {
                // PreviewView is using FIT_X, the preview is scaled to fit inside the
                // PreviewView.width/height
                Math.min(
                    this.viewWidth / previewWidth,
                    this.viewHeight / previewHeight
                )
            } else {
                // Any scale type that is neither FILL nor FIT stops construction here, so no
                // factory is ever built for it.
                throw CameraConfigurationException("Unknown scale type $scaleType")
            }
            scaledWidth = scale * previewWidth
            scaledHeight = scale * previewHeight
            meteringPointFactory = DisplayOrientedMeteringPointFactory(
                display, cameraInfo, scaledWidth, scaledHeight
            )
        }
    }

    /**
     * Transform (x, y) coordinates from the UI (PreviewView) to MeteringPoint.
     */
    @SuppressLint("RestrictedApi")
    public override fun convertPoint(x: Float, y: Float): PointF {
        if (!hasResolution) {
            // 2 lies outside the normalized 0..1 metering range, which marks the point as invalid
            // until a resolution is known.
            return PointF(2f, 2f)
        }

        // Adjust x, y based on the cropping caused by ScaleType.
        var x = x
        var y = y
        var preScaleXOffset: Float
        var preScaleYOffset: Float
        // PreviewView is FILL_START, aligned to the top-left of the PreviewView
        if (scaleType == PreviewView.ScaleType.FILL_START || scaleType == PreviewView.ScaleType.FIT_START) {
            preScaleXOffset = 0f
            preScaleYOffset = 0f
        } else if (scaleType == PreviewView.ScaleType.FILL_CENTER || scaleType == PreviewView.ScaleType.FIT_CENTER) {
            // Half the overflow: for example, a scaled width of 1440 in a 1080 view shifts x by
            // 180. For FIT the value is negative, which moves the touch into preview space.
            preScaleXOffset = (scaledWidth - viewWidth) / 2
            preScaleYOffset = (scaledHeight - viewHeight) / 2
        } else if (scaleType == PreviewView.ScaleType.FILL_END || scaleType == PreviewView.ScaleType.FIT_END) {
            // END alignment puts all of the overflow on the leading side.
            preScaleXOffset = scaledWidth - viewWidth
            preScaleYOffset = scaledHeight - viewHeight
        } else {
            preScaleXOffset = 0f
            preScaleYOffset = 0f
        }
        // The touch point moves from view coordinates into the coordinates of the scaled preview,
        // which is what the inner factory was built with.
        x += preScaleXOffset
        y += preScaleYOffset

        // Convert the adjusted (x, y) to MeteringPoint using SDK's DisplayOrientedMeteringPointFactory.
        val meteringPoint = meteringPointFactory?.createPoint(x, y)
        return if (meteringPoint != null) PointF(meteringPoint.x, meteringPoint.y) else PointF(
            0f,
            0f
        )
    }
}
