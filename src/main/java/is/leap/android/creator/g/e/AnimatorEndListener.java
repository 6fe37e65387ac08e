package is.leap.android.creator.g.e;

import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;

/**
 * The creator's name for the SDK's end-of-animation listener.
 */
public abstract class AnimatorEndListener extends AnimatorEndAdapter {
}
