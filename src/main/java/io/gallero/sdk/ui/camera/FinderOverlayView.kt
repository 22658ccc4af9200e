package io.gallero.sdk.ui.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.gallero.sdk.camera.FinderMathRecalculateDelegate
import io.gallero.sdk.ui.IFinderViewController

/**
 * Sits over the camera container: dims what lies outside the finder that finderCoreMath lays out
 * and draws the finder's edge, whose brightness pulses with animationTime. Settings go to
 * finderCoreMath; each recalculation redraws the view.
 */
class FinderOverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs), IFinderViewController {

    val finderCoreMath = FinderCoreMath()

    /** Milliseconds into the edge animation; FinderOverlayRedrawTask restarts it past 900. */
    @JvmField
    var animationTime = 0
    private var lastFrameTime = 0L
    private val redrawTask = FinderOverlayRedrawTask(this)
    private val dimPaint = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = Color.WHITE
    }

    init {
        finderCoreMath.onRecalculateDelegate = FinderMathRecalculateDelegate { invalidate() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        finderCoreMath.calculateInsets(w, h)
    }

    override fun setSafeAreaInset(left: Int?, top: Int?, right: Int?, bottom: Int?) {
        val insets = finderCoreMath.safeAreaInsets
        finderCoreMath.safeAreaInsets = Insets.of(left ?: insets.left, top ?: insets.top, right ?: insets.right, bottom ?: insets.bottom)
        finderCoreMath.recalculate()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(redrawTask)
        lastFrameTime = 0L
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val left = finderCoreMath.overlayLeftPadding.toFloat()
        val top = finderCoreMath.overlayTopPadding.toFloat()
        val right = (width - finderCoreMath.overlayRightPadding).toFloat()
        val bottom = (height - finderCoreMath.overlayBottomPadding).toFloat()
        canvas.drawRect(0f, 0f, width.toFloat(), top, dimPaint)
        canvas.drawRect(0f, bottom, width.toFloat(), height.toFloat(), dimPaint)
        canvas.drawRect(0f, top, left, bottom, dimPaint)
        canvas.drawRect(right, top, width.toFloat(), bottom, dimPaint)

        val now = SystemClock.uptimeMillis()
        if (lastFrameTime > 0) animationTime += (now - lastFrameTime).toInt()
        lastFrameTime = now
        edgePaint.alpha = 255 - 100 * animationTime.coerceIn(0, 900) / 900
        canvas.drawRect(left, top, right, bottom, edgePaint)
        if (animationTime > 900) post(redrawTask) else postInvalidateOnAnimation()
    }
}

/**
 * Sets this view as
 * top safe area of the overlay view by changing
 * overlay's top safe area inset to height of this view upon view's layout changes.
 */
fun FinderOverlayView.setViewAsTopSafeArea(view: View) {
    // A laid-out view with no pending layout already has its final height; otherwise the height is
    // read after the next layout pass.
    if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
        // If the view is already laid out, we can immediately jump to the task of assigning view height
        setSafeAreaInset(top = view.height)
    } else {
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // The listener removes itself, so the inset is taken once from the first layout
                // and later size changes are not followed.
                view.removeOnLayoutChangeListener(this)
                setSafeAreaInset(top = view.height)
            }
        })
    }
}

/**
 * Sets this view as
 * bottom safe area of the overlay view by changing
 * overlay's bottom safe area inset to height of this view
 * upon view's layout changes.
 */
fun FinderOverlayView.setViewAsBottomSafeArea(view: View) {
    if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
        // If the view is already laid out, we can immediately jump to the task of assigning view height
        val layoutParams = view.layoutParams
        // For a bottom sheet, only the collapsed peek height covers the preview, so that is
        // reserved instead of the full sheet height.
        if (layoutParams is CoordinatorLayout.LayoutParams && layoutParams.behavior is BottomSheetBehavior<*>) {
            // In case the view is used as bottom sheet,
            // its peek height is used instead of view's height
            val bottomSheetBehavior = layoutParams.behavior as BottomSheetBehavior<*>
            // peekHeight may be a special auto value instead of pixels; it is passed through
            // unchanged.
            setSafeAreaInset(bottom = bottomSheetBehavior.peekHeight)
        } else {
            setSafeAreaInset(bottom = view.height)
        }
    } else {
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                view.removeOnLayoutChangeListener(this)
                val layoutParams = view.layoutParams
                if (layoutParams is CoordinatorLayout.LayoutParams && layoutParams.behavior is BottomSheetBehavior<*>) {
                    // In case the view is used as bottom sheet,
                    // its peek height is used instead of view's height
                    val bottomSheetBehavior = layoutParams.behavior as BottomSheetBehavior<*>
                    setSafeAreaInset(bottom = bottomSheetBehavior.peekHeight)
                } else {
                    setSafeAreaInset(bottom = view.height)
                }
            }
        })
    }
}

/**
 * Sets this view as
 * top safe area of the finder view controller by changing
 * controller's top safe area inset to height of this view upon view's layout changes.
 */
fun IFinderViewController.setViewAsTopSafeArea(view: View) {
    // Same as the overlay variant, but the inset goes to the finder view controller.
    if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
        // If the view is already laid out, we can immediately jump to the task of assigning view height
        setSafeAreaInset(top = view.height)
    } else {
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                view.removeOnLayoutChangeListener(this)
                setSafeAreaInset(top = view.height)
            }
        })
    }
}

/**
 * Sets this view as
 * bottom safe area of the finder view controller by changing
 * finder view's bottom safe area inset to height of this view
 * upon view's layout changes.
 */
fun IFinderViewController.setViewAsBottomSafeArea(view: View) {
    // Same bottom sheet handling as the overlay variant; the inset is taken once, and a later peek
    // height change is not followed.
    if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
        // If the view is already laid out, we can immediately jump to the task of assigning view height
        val layoutParams = view.layoutParams
        if (layoutParams is CoordinatorLayout.LayoutParams && layoutParams.behavior is BottomSheetBehavior<*>) {
            // In case the view is used as bottom sheet,
            // its peek height is used instead of view's height
            val bottomSheetBehavior = layoutParams.behavior as BottomSheetBehavior<*>
            setSafeAreaInset(bottom = bottomSheetBehavior.peekHeight)
        } else {
            setSafeAreaInset(bottom = view.height)
        }
    } else {
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                view.removeOnLayoutChangeListener(this)
                val layoutParams = view.layoutParams
                if (layoutParams is CoordinatorLayout.LayoutParams && layoutParams.behavior is BottomSheetBehavior<*>) {
                    // In case the view is used as bottom sheet,
                    // its peek height is used instead of view's height
                    val bottomSheetBehavior = layoutParams.behavior as BottomSheetBehavior<*>
                    setSafeAreaInset(bottom = bottomSheetBehavior.peekHeight)
                } else {
                    setSafeAreaInset(bottom = view.height)
                }
            }
        })
    }
}
