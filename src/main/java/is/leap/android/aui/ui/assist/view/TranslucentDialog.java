/*
 * A full-window Dialog with a translucent, title-less theme, a transparent status bar drawn by its
 * own window, and a back key that does nothing.
 */
package is.leap.android.aui.ui.assist.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AndroidRuntimeException;
import android.view.Window;
import android.view.WindowManager;

import is.leap.android.aui.R;

public class TranslucentDialog extends Dialog{

    /**
     * requestWindowFeature throws once content has been added; swallowing the exception turns a
     * late call into a no-op.
     */
    public void requestNoTitle(){
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }catch (AndroidRuntimeException ignored){

        }
    }
    public void setStatusColor(int color){
        getWindow().setStatusBarColor(color);
    }
    /**
     * Because super is never called, the back key cannot cancel or dismiss the dialog.
     */
    @Override
    public void onBackPressed() {
        // back press is ignored
    }

    public TranslucentDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Without this flag the window does not draw the status bar background, so
        // setStatusBarColor would have no effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().getDecorView().setId(R.id.decor_leap_dialog_root);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

    }
}
