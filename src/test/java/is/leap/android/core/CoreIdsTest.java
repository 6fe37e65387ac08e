/*
 * Checks that the core's dialog ids in R resolve to the same values the app's package gives for
 * those names.
 */
package is.leap.android.core;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreIdsTest {

    @Test
    public void theCoreDialogIdsAreTheAppsResourceIds() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String app = RuntimeEnvironment.getApplication().getPackageName();

        // Resolving by name in the app's package must give the very ids the core refers to.
        assertEquals(R.id.decor_leap_dialog_root, resources.getIdentifier("decor_leap_dialog_root", "id", app));
        assertEquals(R.id.leap_dialog_root, resources.getIdentifier("leap_dialog_root", "id", app));
    }
}
