package com.zennelio.heishopbrazil;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import api.ApiClientBuilder;
import app.core.UserSession;
import standin.keystore.AndroidKeyStoreStandIn;
import standin.shop.ShopServerStandIn;

/**
 * What the app runs on here: the device's keystore and the shop's REST server, as stand-ins on
 * this machine, with the API's base URL pointed at the server.
 */
public final class AppHost implements AutoCloseable {
    public final ShopServerStandIn server;

    public AppHost() throws IOException {
        AndroidKeyStoreStandIn.install();
        server = ShopServerStandIn.start();
        System.setProperty(ApiClientBuilder.BASE_URL_PROPERTY, server.baseUrl());
        // The push token Firebase hands a device on its first start (Firebase is not set up here).
        new UserSession(RuntimeEnvironment.getApplication()).setDeviceToken("fcm-device");
    }

    /** The device loses its network: no active connection, and the server is out of reach. */
    public void goOffline() {
        server.stop();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
    }

    @Override
    public void close() {
        server.stop();
        System.clearProperty(ApiClientBuilder.BASE_URL_PROPERTY);
    }
}
