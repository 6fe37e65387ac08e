package is.leap.android.creator.window.iconmode.overlay;

/**
 * Hears an overlay being dragged and where it settles; x and y are the overlay's window position.
 */
public interface DragListener {
    /**
     * True while the overlay follows the finger, false once it is let go.
     */
    void onDragStateChanged(boolean isDragging, int x, int y);

    /**
     * The overlay snapped to a screen edge: true for the left edge (corner mode), false for the
     * right one.
     */
    void onModeChanged(boolean cornerMode, int x, int y);
}
