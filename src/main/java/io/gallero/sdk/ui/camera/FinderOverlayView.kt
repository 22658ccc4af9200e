package io.gallero.sdk.ui.camera

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.gallero.sdk.ui.IFinderViewController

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
