/*
 * Plain JUnit checks of FinderCoreMath: a view size goes in and the insets around the finder come
 * out as left, top, right and bottom. The tests cover a required aspect ratio, a width cap, a
 * fixed size placed by alignment bias, and a fit-in preview whose letterbox gaps meet the safe
 * areas.
 */
package io.gallero.sdk.ui.camera

import androidx.core.graphics.Insets
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.FinderMathRecalculateDelegate
import io.gallero.sdk.geometry.AspectRatio
import org.junit.Assert.assertEquals
import org.junit.Test

class FinderCoreMathTest {

    @Test
    fun aspectRatioFinderIsCentredAndHandedToTheDelegate() {
        val math = FinderCoreMath()
        var delegated: Insets? = null
        math.onRecalculateDelegate = FinderMathRecalculateDelegate { delegated = it }
        math.requiredAspectRatiosInternal = listOf(AspectRatio(3.0, 4.0))

        // At 3:4, 1080 wide is 1440 high, leaving (1920 - 1440) / 2 = 240 above and below.
        val insets = math.calculateInsets(1080, 1920)

        assertEquals(Insets.of(0, 240, 0, 240), insets)
        assertEquals(insets, delegated)
        assertEquals(240, math.overlayTopPadding)
    }

    @Test
    fun maxSizeCapsTheFinderAlongItsRatio() {
        val math = FinderCoreMath()
        math.requiredAspectRatiosInternal = listOf(AspectRatio(3.0, 4.0))
        math.targetMaxWidth = 600

        // Capped at 600 wide, 3:4 gives 800 high: (1080 - 600) / 2 = 240 on the sides, (1920 -
        // 800) / 2 = 560 above and below.
        assertEquals(Insets.of(240, 560, 240, 560), math.calculateInsets(1080, 1920))
    }

    @Test
    fun fixedSizeFinderFollowsTheAlignmentBias() {
        val math = FinderCoreMath()
        math.fixedFinderWidthInPx = 500
        math.fixedFinderHeightInPx = 300
        // Centred by default: (1000 - 500) / 2 = 250 and (1000 - 300) / 2 = 350.
        assertEquals(Insets.of(250, 350, 250, 350), math.calculateInsets(1000, 1000))

        math.verticalAlignment = FinderAlignment.Vertical(-1f)
        math.horizontalAlignment = FinderAlignment.Horizontal(0.5f)
        // The 500 left over horizontally splits by (bias + 1) / 2, so 0.5 gives 375 left and 125
        // right; a bias of -1 puts the finder at the top, with all 700 below it.
        assertEquals(Insets.of(375, 0, 125, 700), math.calculateInsets(1000, 1000))
    }

    @Test
    fun fitInLetterboxesAndOnlySafeAreasPastTheGapTakeRoom() {
        val math = FinderCoreMath()
        math.calculateInsets(1000, 2000)
        // Called after calculateInsets so that the view size is already known.
        math.setCameraParameters(1440, 1080, CameraPreviewMode.FIT_IN)
        // A 4:3 preview fitted into 1000x2000 is 1000x750, with a gap of 625 above and below.
        assertEquals(625, math.overlayTopPadding)

        math.safeAreaInsets = Insets.of(0, 300, 0, 0)
        // A 300 safe area fits inside the 625 gap, so the insets stay at 625.
        math.recalculate()
        assertEquals(Insets.of(0, 625, 0, 625), Insets.of(math.overlayLeftPadding, math.overlayTopPadding, math.overlayRightPadding, math.overlayBottomPadding))

        math.safeAreaInsets = Insets.of(0, 700, 0, 0)
        // At 700 the safe area passes the gap and sets the top inset; the bottom keeps its 625.
        assertEquals(Insets.of(0, 700, 0, 625), math.calculateInsets(1000, 2000))
    }
}
