/*
 * Names which camera the views open, the front or the back one.
 */
package io.gallero.sdk.camera

enum class CameraModule { FRONT, BACK }
