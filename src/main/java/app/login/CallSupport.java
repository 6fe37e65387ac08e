/*
 * Drives a HelpView for contacting support: it closes the view, starts a phone call or asks for
 * the call permission, and opens a support URL taken from the session. setCallView must run first,
 * because each of the other methods uses the view.
 */
package app.login;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import ui.HelpView;
import app.core.UserSession;

public class CallSupport {
    private final UserSession session;
    private final Context context;

    private HelpView callSupportTarget;

    public CallSupport(UserSession session, Context context) {
        this.session = session;
        this.context = context;
    }

    public void endCall() {
       callSupportTarget.close();
    }

    public void placeCall() {
        // The view starts the call only when CALL_PHONE is already granted; otherwise it is asked
        // to request that permission.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            callSupportTarget.startCall();
        } else {
            callSupportTarget.requestCallPermission();
        }
    }
    public void dialSupportNumber() {
        String number = session.getForgotPasswordUrl();
        if (number != null) {
            // Nothing opens when the session holds no URL; otherwise a query flag is appended, so
            // "/help" becomes "/help?channelmobile=true".
            callSupportTarget.openUrl(number+ "?channelmobile=true",true);
        }
    }
    public void setCallView(HelpView callSupportView) {
        this.callSupportTarget = callSupportView;
    }

}
