/*
 * Callback interface whose defaults map animation events onto shown and hidden: entry start calls
 * onShow and exit end calls onHide. Implementers that override these must call onShow or onHide
 * themselves if they still want them.
 */
package is.leap.android.aui.flow.callback;

/**
 * What a presenter tells about its assist: shown, hidden, dismissed, its content loaded or
 * submitted. The entry and exit animations stand for shown and hidden; an exit also names the
 * assist type that left.
 */
public interface ActionListener {
    void onDismiss();

    void onShow();

    void onHide();

    void onContentLoaded();

    void onSubmit(String payload);

    default void onEntryAnimationStart() {
        onShow();
    }

    default void onEntryAnimationEnd() {
    }

    default void onExitAnimationStart() {
    }

    default void onExitAnimationEnd() {
        onHide();
    }

    default void onAssistAction(String assistType) {
    }
}
