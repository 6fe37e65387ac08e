/*
 * A single callback with no arguments; the implementer knows which anchor it belongs to.
 */
package is.leap.android.aui.widget.listener;

/**
 * Told of a touch on an assist's anchor.
 */
public interface AnchorClickListener {
    void onAnchorClick();
}
