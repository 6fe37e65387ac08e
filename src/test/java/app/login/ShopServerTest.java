package app.login;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import api.ApiClientBuilder;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.UserSession;
import model.Credentials;
import standin.keystore.AndroidKeyStoreStandIn;
import standin.shop.ShopServerStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the shop's stand-in server for each test and points the API client at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopServerTest {
    /** The stand-in's accounts (shop-data.json), all with the password "senha123". */
    static final String OK_USER = "11.222.333/0001-81";
    static final String BLOCKED_USER = "22.333.444/0001-72";
    static final String TERMS_USER = "44.555.666/0001-54";
    static final String NEW_DEVICE_USER = "66.777.888/0001-36";
    static final String PASSWORD = "senha123";

    ShopServerStandIn server;
    Application app;
    UserSession session;
    /** The names of the calls the fake view got, in order, and the arguments of the last of each. */
    final List<String> calls = new CopyOnWriteArrayList<>();
    final Map<String, Object[]> args = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws IOException {
        AndroidKeyStoreStandIn.install();
        server = ShopServerStandIn.start();
        System.setProperty(ApiClientBuilder.BASE_URL_PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        session = new UserSession(app);
        // The push token is at hand, as on a device after its first start (Firebase IID is not
        // reached here).
        session.setDeviceToken("fcm-device");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ApiClientBuilder.BASE_URL_PROPERTY);
    }

    static String digits(String userId) {
        return userId.replaceAll("[./-]", "");
    }

    /** Stores the user's sign-in as a finished login leaves it. */
    void storeUser(String userId, String password) {
        String json = CredentialMapper.toJson(new Credentials(userId, password));
        session.setUser(new EncryptedPrefs().encrypt("user", json));
        session.setLoggedIn(true);
    }

    /** Signs the user in through the login form's chain, then forgets the form's calls. */
    void signIn(String userId, String lastCall) {
        SignInPresenter presenter = new SignInPresenter(session, new EncryptedPrefs());
        presenter.attachView(fakeView(ui.SignInView.class));
        presenter.login(userId, PASSWORD);
        awaitCall(lastCall);
        calls.clear();
    }

    /** A view that records its calls and answers from answers (or false/null). */
    <T> T fakeView(Class<T> type, Map<String, Object> answers) {
        Context context = new ContextThemeWrapper(app, androidx.appcompat.R.style.Theme_AppCompat_Light);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, given) -> {
            if (method.getName().equals("getContext")) {
                return context;
            }
            args.put(method.getName(), given == null ? new Object[0] : given);
            calls.add(method.getName());
            return answers.getOrDefault(method.getName(), method.getReturnType() == boolean.class ? false : null);
        }));
    }

    <T> T fakeView(Class<T> type) {
        return fakeView(type, Map.of());
    }

    /** Runs the main looper, where the API callbacks arrive, until done holds. */
    void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("Timed out; the view saw " + calls);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the call and returns its first argument. */
    Object awaitCall(String call) {
        await(() -> calls.contains(call));
        Object[] given = args.get(call);
        return given.length > 0 ? given[0] : null;
    }

    static boolean maintenanceDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing();
    }
}
