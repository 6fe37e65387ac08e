package com.zennelio.heishopbrazil;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.PrintStream;

import app.core.UserSession;

/**
 * A user's run of the app from its launcher, through the driver the start command uses, against
 * the shop's stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppJobTest {
    static final String PASSWORD = "senha123";

    AppHost host;
    AppDriver driver;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
        driver = new AppDriver(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void stopHost() {
        host.close();
    }

    String text(String id) {
        return ((TextView) driver.find(id)).getText().toString();
    }

    UserSession session() {
        return new UserSession(RuntimeEnvironment.getApplication());
    }

    /** Starts the app and goes to the login form. */
    void openLogin() {
        driver.launch();
        driver.click("btn_login");
    }

    void signIn(String cnpj, String password) {
        openLogin();
        driver.type("et_username", cnpj);
        driver.type("et_password", password);
        driver.click("btn_login");
    }
}
