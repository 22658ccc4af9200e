/*
 * Lowest and highest zoom ratio that a camera view allows.
 */
package io.gallero.sdk.camera

data class ZoomRange(val minZoom: Float, val maxZoom: Float)
