/*
 * Holds a width-to-height ratio as two doubles, unreduced.
 */
package io.gallero.sdk.geometry

data class AspectRatio(val width: Double, val height: Double)
