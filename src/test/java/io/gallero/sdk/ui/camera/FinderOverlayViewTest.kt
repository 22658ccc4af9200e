/*
 * Robolectric tests of FinderOverlayView. Laying the overlay out feeds its size into its
 * finderCoreMath. Views registered as top and bottom safe areas feed their heights into
 * safeAreaInsets, and the finder is placed in the space left between them. FinderOverlayRedrawTask
 * is checked on its own: it restarts the animation and invalidates only once the animation time
 * passes 900.
 */
package io.gallero.sdk.ui.camera

import android.view.View
import android.view.View.MeasureSpec
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.gallero.sdk.geometry.AspectRatio
import io.gallero.sdk.ui.IFinderViewController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FinderOverlayViewTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun View.layoutAt(width: Int, height: Int) {
        // Measures with exact specs and lays out at the origin so that width and height are set,
        // as a real layout pass would set them.
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        layout(0, 0, width, height)
    }

    @Test
    fun finderFollowsTheMathAndTheSafeAreaViews() {
        val overlay = FinderOverlayView(context, null)
        overlay.finderCoreMath.requiredAspectRatiosInternal = listOf(AspectRatio(4.0, 3.0))
        overlay.layoutAt(1080, 1920)
        // 1080 wide at 4:3 is 810 high, centred in 1920.
        assertEquals(555, overlay.finderCoreMath.overlayTopPadding)

        // Laid out before registering, so its 200 high counts at once.
        val topBar = View(context).apply { layoutAt(1080, 200) }
        overlay.setViewAsTopSafeArea(topBar)
        val sheet = View(context)
        sheet.layoutParams = CoordinatorLayout.LayoutParams(1080, 900).apply {
            behavior = BottomSheetBehavior<View>().apply { peekHeight = 300 }
        }
        (overlay as IFinderViewController).setViewAsBottomSafeArea(sheet)
        // The sheet is not laid out yet, so only the top bar counts so far.
        assertEquals(Insets.of(0, 200, 0, 0), overlay.finderCoreMath.safeAreaInsets)
        sheet.layoutAt(1080, 900)

        // The bottom inset is the sheet's 300 peek height, not its 900 laid-out height.
        assertEquals(Insets.of(0, 200, 0, 300), overlay.finderCoreMath.safeAreaInsets)
        // 1080x1420 is left for the 810 high finder: 305 above and below it, past the safe areas.
        assertEquals(505, overlay.finderCoreMath.overlayTopPadding)
        // 300 of bottom safe area plus the 305 gap.
        assertEquals(605, overlay.finderCoreMath.overlayBottomPadding)
    }

    @Test
    fun redrawTaskRestartsTheAnimationOnlyPast900() {
        val overlay = FinderOverlayView(context, null)
        val task = FinderOverlayRedrawTask(overlay)
        overlay.animationTime = 900
        // Clears the invalidation flag so that only the run below is observed.
        shadowOf(overlay).clearWasInvalidated()
        task.run()
        assertEquals(900, overlay.animationTime)
        assertFalse(shadowOf(overlay).wasInvalidated())

        // One past 900 resets the time to 0 and redraws.
        overlay.animationTime = 901
        task.run()
        assertEquals(0, overlay.animationTime)
        assertTrue(shadowOf(overlay).wasInvalidated())
    }
}
