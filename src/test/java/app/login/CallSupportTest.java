package app.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

import java.util.List;

import ui.HelpView;

public class CallSupportTest extends ShopServerTest {

    @Test
    public void helpCallsOnceAllowedAndOpensThePasswordReset() {
        CallSupport support = CallSupportFactory.newInstance(session, app);
        support.setCallView(fakeView(HelpView.class));
        session.setForgotPasswordUrl("hintetradeb2bstorefront/br/pt/login/forgotpassword");

        support.placeCall();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        support.placeCall();
        support.dialSupportNumber();
        support.endCall();

        assertEquals(List.of("requestCallPermission", "startCall", "openUrl", "close"), calls);
        assertEquals("https://www.shop.example/hintetradeb2bstorefront/br/pt/login/forgotpassword?channelmobile=true",
                args.get("openUrl")[0]);
    }
}
