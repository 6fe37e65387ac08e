/*
 * Callback pair for a presenter's progress value and for the view group that holds its web content
 * once laid out.
 */
package is.leap.android.aui.flow.callback;

import android.view.ViewGroup;

/**
 * Told of a presenter's progress and of the root its dialog laid out.
 */
public interface AssistSettings {
    void updateProgress(float progress);

    void onLayoutReady(ViewGroup webContainer);
}
