/*
 * Callback that receives the insets produced by a finder recalculation.
 */
package io.gallero.sdk.camera

import androidx.core.graphics.Insets

fun interface FinderMathRecalculateDelegate {
    fun onRecalculate(calculatedInset: Insets)
}
