package io.gallero.sdk.ui.camera;

/**
 * Resets the overlay's animation time once it passes 900 and redraws the overlay.
 */
public final class FinderOverlayRedrawTask implements Runnable {
    public final FinderOverlayView overlayView;

    public FinderOverlayRedrawTask(FinderOverlayView finderOverlayView) {
        overlayView = finderOverlayView;
    }

    @Override
    public final void run() {
        // Past 900, the time restarts at 0 and only then is a redraw requested. Otherwise the
        // overlay is left as it is.
        if (overlayView.animationTime > 900) {
            overlayView.animationTime = 0;
            overlayView.invalidate();
        }
    }
}
