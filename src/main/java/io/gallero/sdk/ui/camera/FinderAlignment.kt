package io.gallero.sdk.ui.camera

/**
 * Where the finder sits in its free space: bias -1 at the start, 0 centred, 1 at the end.
 */
object FinderAlignment {
    class Vertical(val bias: Float)
    class Horizontal(val bias: Float)

    /**
     * Shared instances; both classes hold only a read-only bias.
     */
    val centerVertically = Vertical(0f)
    val centerHorizontally = Horizontal(0f)
}
