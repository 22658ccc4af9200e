package io.gallero.sdk.ui

/**
 * Kotlin callers can pass one side by name, e.g. setSafeAreaInset(bottom = 48).
 */
interface IFinderViewController {
    /**
     * Sets the insets that other views cover; a side that is not given keeps its inset.
     */
    fun setSafeAreaInset(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null)
}
