package com.zennelio.heishopbrazil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import api.ApiClientBuilder;
import standin.keystore.AndroidKeyStoreStandIn;
import standin.shop.ShopServerStandIn;

/**
 * What the app runs on here: the device (its keystore, external storage and fingerprint sensor)
 * and the shop's REST server, as stand-ins on this machine, with the API's base URL pointed at
 * the server.
 */
public final class AppHost implements AutoCloseable {
    private static Path externalStorage;
    public final ShopServerStandIn server;

    public AppHost() throws IOException {
        AndroidKeyStoreStandIn.install();
        server = ShopServerStandIn.start();
        System.setProperty(ApiClientBuilder.BASE_URL_PROPERTY, server.baseUrl());
        // External storage laid out as on a device, the public folders (Download...) inside it: one
        // folder for the whole run, as FileProvider keeps the roots it has read for the process.
        if (externalStorage == null) {
            externalStorage = Files.createTempDirectory("external-storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(externalStorage);
        ShadowEnvironment.setExternalStoragePublicDirectory(externalStorage);
        // The device's fingerprint sensor, with one finger enrolled.
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    /**
     * The device loses its network: no active connection, the server is out of reach, and the
     * device says so to the apps that listen.
     */
    public void goOffline() {
        server.stop();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void close() {
        server.stop();
        System.clearProperty(ApiClientBuilder.BASE_URL_PROPERTY);
    }
}
