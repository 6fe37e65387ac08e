/*
 * Single-method contract for an object that can be told to refresh itself.
 */
package is.leap.android.aui.assist.layout.callback;

public interface Refreshable {
    void refresh();
}
