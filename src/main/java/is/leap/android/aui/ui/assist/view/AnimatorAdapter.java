/*
 * An empty package-private abstract subclass of AnimatorEndAdapter that adds no members.
 */
package is.leap.android.aui.ui.assist.view;

import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;

abstract class AnimatorAdapter extends AnimatorEndAdapter {

}
