package app.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import ui.HelpView;

public class CallSupportTest extends ShopServerTest {

    @Test
    public void aCallAsksForThePhonePermissionFirst() {
        CallSupport support = CallSupportFactory.newInstance(session, app);
        support.setCallView(fakeView(HelpView.class));

        support.placeCall();

        assertEquals(List.of("requestCallPermission"), calls);
    }
}
