package is.leap.android.creator.ui.preview.activity;

import android.app.Activity;

/**
 * The creator's project preview scanner; its scanner is not written yet.
 */
public class LeapScannerActivity extends Activity {
}
