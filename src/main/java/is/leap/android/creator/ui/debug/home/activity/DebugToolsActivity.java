package is.leap.android.creator.ui.debug.home.activity;

import android.app.Activity;

/**
 * The creator's debugging tools screen; its tools are not written yet.
 */
public class DebugToolsActivity extends Activity {
}
