/*
 * Computes where a rectangular finder sits inside a measured view, as the distance from each view
 * edge to the finder. calculateInsets first sizes the area the camera preview fills. It then
 * subtracts the finder insets and any part of the safe-area insets that the preview's own margins
 * do not already cover. Into what is left it fits either the fixed finder size or a rectangle of
 * the chosen aspect ratio, and places it by the alignment biases. The result goes to
 * onRecalculateDelegate, is stored in the overlay padding fields and is returned, while the kept
 * measured size lets recalculate and setCameraParameters redo the work after a setting changes.
 */
package io.gallero.sdk.ui.camera

import androidx.core.graphics.Insets
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.FinderMathRecalculateDelegate
import io.gallero.sdk.camera.IFinderCoreMath
import io.gallero.sdk.geometry.AspectRatio
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

open class FinderCoreMath : IFinderCoreMath {

    /**
     * Defaults to a no-op so calculateInsets can always call it; it fires before the overlay
     * padding fields are updated, so a delegate that reads them synchronously still sees the
     * previous values.
     */
    var onRecalculateDelegate: FinderMathRecalculateDelegate = object: FinderMathRecalculateDelegate {
        override fun onRecalculate(calculatedInset: Insets) {
        }
    }
    /**
     * -1 means no fixed size; the fixed path is taken only when both dimensions are positive and
     * no required aspect ratio is set, so a required ratio overrides them.
     */
    var fixedFinderWidthInPx = -1
    var fixedFinderHeightInPx = -1
    /**
     * Preview size from setCameraParameters; while either value is 0, FIT_IN mode uses the
     * measured view's own ratio, so the preview frame comes out about equal to the measured size.
     */
    var initialPreviewWidth = 0
    var initialPreviewHeight = 0
    var requiredAspectRatiosInternal: List<AspectRatio>? = null
    var verticalAlignment: FinderAlignment.Vertical = FinderAlignment.centerVertically
    var horizontalAlignment: FinderAlignment.Horizontal = FinderAlignment.centerHorizontally
    var initialPreviewMode = CameraPreviewMode.FILL_IN
    /**
     * Values of zero or below mean no cap; calculateTargetSize applies a cap only when it is
     * positive.
     */
    open var targetMaxHeight = -1
    open var targetMaxWidth = -1
    var finderInsets: Insets = Insets.of(0, 0, 0, 0)
    var safeAreaInsets: Insets = Insets.of(0, 0, 0, 0)
    /**
     * Last size passed to calculateInsets, which recalculate reuses.
     */
    override var measuredWidth = 0
    override var measuredHeight = 0

    /**
     * Final distances from each view edge to the finder, equal to the sides of the last returned
     * Insets.
     */
    override var overlayLeftPadding = 0
    override var overlayTopPadding = 0
    override var overlayRightPadding = 0
    override var overlayBottomPadding = 0

    val sumInsets: Insets
        get() = Insets.of(
            finderInsets.left + safeAreaInsets.left,
            finderInsets.top + safeAreaInsets.top,
            finderInsets.right + safeAreaInsets.right,
            finderInsets.bottom + safeAreaInsets.bottom
        )

    open fun calculateInsets(measuredWidth: Int, measuredHeight: Int): Insets {
        this.measuredWidth = measuredWidth
        this.measuredHeight = measuredHeight

        // Frame size the camera preview occupies within the measured size.
        val (previewFrameWidth, previewFrameHeight) = calculatePreviewFrameSize(
            measuredWidth,
            measuredHeight
        )
        // Margin on each side between the view and a FIT_IN preview, 0 in other modes; integer
        // division drops an odd pixel.
        val verticalPreviewEdgePadding = (measuredHeight - previewFrameHeight) / 2
        val horizontalPreviewEdgePadding = (measuredWidth - previewFrameWidth) / 2
        // Safe area counts only where it exceeds the preview margin: a top safe area of 120 over a
        // 80 margin adds 40.
        val initialTotalPaddings = calculateTotalPaddingsFromPreviewEdges(
            horizontalPreviewEdgePadding, verticalPreviewEdgePadding
        )
        val validPreviewWidth = previewFrameWidth - initialTotalPaddings.first
        val validPreviewHeight = previewFrameHeight - initialTotalPaddings.second
        var left: Int
        var right: Int
        var top: Int
        var bottom: Int
        // Each side is finder inset plus that side's alignment share of the leftover space plus
        // the larger of safe area and preview margin, matching what was subtracted when the usable
        // area was found.
        val calculatedInsets =
            if (fixedFinderWidthInPx > 0 && fixedFinderHeightInPx > 0 && requiredAspectRatiosInternal.isNullOrEmpty()) {
                // Fixed finder dimensions are used.
                top = finderInsets.top + getTopFinderPositionalPadding(validPreviewHeight, fixedFinderHeightInPx) + max(safeAreaInsets.top, verticalPreviewEdgePadding)
                bottom = finderInsets.bottom + getBottomFinderPositionalPadding(validPreviewHeight, fixedFinderHeightInPx) + max(safeAreaInsets.bottom, verticalPreviewEdgePadding)
                left = finderInsets.left + getLeftFinderPositionalPadding(validPreviewWidth, fixedFinderWidthInPx) + max(safeAreaInsets.left, horizontalPreviewEdgePadding)
                right = finderInsets.right + getRightFinderPositionalPadding(validPreviewWidth, fixedFinderWidthInPx) + max(safeAreaInsets.right, horizontalPreviewEdgePadding)
                Insets.of(left, top, right, bottom)

            } else { // defaultFinderUseCase
                // Without a required ratio the finder takes the usable area's own ratio, so it
                // fills that area before any max caps.
                var targetAspectRatio = validPreviewWidth.toDouble() / validPreviewHeight.toDouble()

                if (requiredAspectRatiosInternal.isNullOrEmpty().not()) {
                    val targetRatio = requiredAspectRatiosInternal!![0]
                    // Only the first required ratio is used.
                    targetAspectRatio = targetRatio.width / targetRatio.height
                }

                // Width and height of the finder fitted into the usable area, which the positional
                // paddings then center or shift.
                val (targetWidth, targetHeight) = calculateTargetSize(
                    targetAspectRatio, validPreviewWidth, validPreviewHeight
                )
                top = finderInsets.top + getTopFinderPositionalPadding(validPreviewHeight, targetHeight) + max(safeAreaInsets.top, verticalPreviewEdgePadding)
                bottom = finderInsets.bottom + getBottomFinderPositionalPadding(validPreviewHeight, targetHeight) + max(safeAreaInsets.bottom, verticalPreviewEdgePadding)
                left = finderInsets.left + getLeftFinderPositionalPadding(validPreviewWidth, targetWidth) + max(safeAreaInsets.left, horizontalPreviewEdgePadding)
                right = finderInsets.right + getRightFinderPositionalPadding(validPreviewWidth, targetWidth) + max(safeAreaInsets.right, horizontalPreviewEdgePadding)
                Insets.of(left, top, right, bottom)
            }

        onRecalculateDelegate.onRecalculate(calculatedInsets)

        overlayLeftPadding = left
        overlayTopPadding = top
        overlayRightPadding = right
        overlayBottomPadding = bottom

        return calculatedInsets
    }

    /**
     * Half the leftover is shifted by the bias: free 1000, target 600 gives 200, and a bias of -1
     * yields top 0 while the bottom variant yields 400; both use the same truncated shift, so they
     * sum to twice the half.
     */
    fun getTopFinderPositionalPadding(
        freeSpaceVertical: Int,
        targetHeight: Int
    ): Int {
        val topBottomDelta = (freeSpaceVertical - targetHeight) / 2
        return topBottomDelta + (topBottomDelta * verticalAlignment.bias).toInt()
    }

    fun getBottomFinderPositionalPadding(
        freeSpaceVertical: Int,
        targetHeight: Int
    ): Int {
        val topBottomDelta = (freeSpaceVertical - targetHeight) / 2
        return topBottomDelta - (topBottomDelta * verticalAlignment.bias).toInt()
    }

    fun getLeftFinderPositionalPadding(
        freeSpaceHorizontal: Int,
        targetWidth: Int
    ): Int {
        val leftRightDelta = (freeSpaceHorizontal - targetWidth) / 2
        return leftRightDelta + (leftRightDelta * horizontalAlignment.bias).toInt()
    }

    fun getRightFinderPositionalPadding(
        freeSpaceHorizontal: Int,
        targetWidth: Int
    ): Int {
        val leftRightDelta = (freeSpaceHorizontal - targetWidth) / 2
        return leftRightDelta - (leftRightDelta * horizontalAlignment.bias).toInt()
    }

    /**
     * Returns horizontal then vertical totals; finder insets always count in full.
     */
    fun calculateTotalPaddingsFromPreviewEdges(previewHorizontalPadding: Int, previewVerticalPadding: Int): Pair<Int, Int> {
        var totalHorizontalPaddings = finderInsets.left + finderInsets.right
        totalHorizontalPaddings += max(safeAreaInsets.left - previewHorizontalPadding, 0)
        totalHorizontalPaddings += max(safeAreaInsets.right - previewHorizontalPadding, 0)
        var totalVerticalPaddings = finderInsets.top + finderInsets.bottom
        totalVerticalPaddings += max(safeAreaInsets.top - previewVerticalPadding, 0)
        totalVerticalPaddings += max(safeAreaInsets.bottom - previewVerticalPadding, 0)
        return Pair(totalHorizontalPaddings, totalVerticalPaddings)
    }

    fun calculateTargetSize(
        targetAspectRatio: Double,
        finderWidth: Int,
        finderHeight: Int
    ): Pair<Int, Int> {
        var targetWidth: Int
        var targetHeight: Int
        // Portrait: free 400x1000 at ratio 0.5 gives height 1000, expected width 500 > 400, so
        // width stays 400 and height becomes 800.
        if (targetAspectRatio < 1) {
            val maxHeight = targetMaxHeight.takeIf { it > 0 } ?: finderHeight

            targetWidth = finderWidth
            targetHeight = min(finderHeight, maxHeight)
            val expectedWidth = (targetHeight * targetAspectRatio).roundToInt()
            if (expectedWidth > finderWidth) {
                // stretch by width
                targetHeight = (finderWidth / targetAspectRatio).roundToInt()
            } else {
                // stretch by height
                targetWidth = expectedWidth
            }
            // The width cap comes after fitting and the height is re-derived from it, so the ratio
            // holds.
            if (targetWidth > targetMaxWidth && targetMaxWidth > 0) {
                targetWidth = targetMaxWidth
                targetHeight = (targetWidth / targetAspectRatio).roundToInt()
            }
        } else {
            // Landscape, including a ratio of exactly 1: the width side is capped first and the
            // height derived from it.
            val maxWidth = targetMaxWidth.takeIf { it > 0 } ?: finderWidth

            targetHeight = finderHeight
            targetWidth = min(finderWidth, maxWidth)
            val expectedHeight = (targetWidth / targetAspectRatio).roundToInt()
            if (expectedHeight > finderHeight) {
                // stretch by height
                targetWidth = (finderHeight * targetAspectRatio).roundToInt()
            } else {
                // stretch by width
                targetHeight = expectedHeight
            }
            // Mirror of the width cap above: height is capped last and the width re-derived.
            if (targetHeight > targetMaxHeight && targetMaxHeight > 0) {
                targetHeight = targetMaxHeight
                targetWidth = (targetHeight * targetAspectRatio).roundToInt()
            }
        }
        return Pair(targetWidth, targetHeight)
    }

    /*
     * This function calculates the frame size the camera preview occupies within the measured size.
     * In FIT_IN mode the preview aspect ratio is kept, otherwise the whole measured size is used.
     */
    fun calculatePreviewFrameSize(
        measuredWidth: Int,
        measuredHeight: Int
    ): Pair<Int, Int> {
        val previewFrameWidth: Int
        val previewFrameHeight: Int
        // FIT_IN: a 1080x1920 view with a 0.75 preview ratio is narrower (0.5625), so the frame is
        // 1080x1440 and the vertical margin 240.
        if (initialPreviewMode == CameraPreviewMode.FIT_IN) {
            val previewAspectRatio =
                if (initialPreviewWidth == 0 || initialPreviewHeight == 0) {
                    measuredWidth.toDouble() / measuredHeight.toDouble()
                } else {
                    initialPreviewWidth.toDouble() / initialPreviewHeight.toDouble()
                }

            val ratioAvailable = measuredWidth.toDouble() / measuredHeight.toDouble()

            if (ratioAvailable < previewAspectRatio) {
                previewFrameWidth = measuredWidth
                previewFrameHeight = (previewFrameWidth / previewAspectRatio).toInt()
            } else {
                previewFrameHeight = measuredHeight
                previewFrameWidth = (previewFrameHeight * previewAspectRatio).toInt()
            }
        } else {
            previewFrameWidth = measuredWidth
            previewFrameHeight = measuredHeight
        }
        return Pair(previewFrameWidth, previewFrameHeight)
    }

    /**
     * Redoes the layout with the last measured size, which is 0 by 0 until calculateInsets has run
     * once.
     */
    override fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: CameraPreviewMode) {
        this.initialPreviewWidth = previewWidth
        this.initialPreviewHeight = previewHeight
        this.initialPreviewMode = cameraPreviewMode
        recalculate()
    }

    /**
     * Uses the stored size, so it only reflects new settings after a real measurement reached
     * calculateInsets.
     */
    override fun recalculate() {
        calculateInsets(measuredWidth, measuredHeight)
    }
}
