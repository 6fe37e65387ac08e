/*
 * Names the three display states an icon can take.
 */
package is.leap.android.aui.ui;

public enum IconState {
    DISCOVERY,
    NORMAL,
    DRAGGED,
}
