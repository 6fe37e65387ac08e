/*
 * Builds and tears down everything one run of the app talks to. The constructor prepares the
 * device, starts the shop's server and the SDK's host, and exports the shop URL through a system
 * property, so it must run before the app builds its API client. goOffline and goOnline form a
 * pair that share lostNetwork as the record of the offline state, and each is a no-op when
 * repeated. close stops both servers and clears the property, so each host is meant to be closed
 * before the next one is made.
 */
package com.zennelio.heishopbrazil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import api.ApiClientBuilder;
import standin.creator.CreatorBackendStandIn;
import standin.keystore.AndroidKeyStoreStandIn;
import standin.leap.LeapSdkServer;
import standin.shop.ShopServerStandIn;

/**
 * What the app runs on here: the device (its Android ID, keystore, network, external storage,
 * fingerprint sensor and Play Store update service),
 * the shop's REST server, and the guidance SDK's server with the creator's backend on one host,
 * as stand-ins on this machine; the API's base URL and the SDK's dev-mode settings point at them.
 */
public final class AppHost implements AutoCloseable {
    /**
     * Static, so every AppHost in the same class loader reuses the folder made on the first
     * construction; it is never deleted here.
     */
    private static Path externalStorage;
    /**
     * Non-null exactly while the device is offline: it holds the NetworkInfo that was active when
     * goOffline ran, so goOnline can put the same one back.
     */
    private NetworkInfo lostNetwork;
    public final ShopServerStandIn server;
    public final LeapSdkServer leapServer;
    public final CreatorBackendStandIn creatorBackend;

    public AppHost() throws Exception {
        AndroidKeyStoreStandIn.install();
        // The device's Android ID, 64 random bits in hex as a device makes it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        server = ShopServerStandIn.start();
        // A later host's server overwrites this property; close clears it so no run keeps pointing
        // at a stopped server.
        System.setProperty(ApiClientBuilder.BASE_URL_PROPERTY, server.baseUrl());
        // The SDK's server and the creator's backend, one HTTPS host whose certificate the device
        // trusts; the SDK's core and the creator read its URL from their dev-mode settings, written
        // before the app's process starts.
        leapServer = LeapSdkServer.startForDevMode(RuntimeEnvironment.getApplication());
        // Mounted on the SDK's server rather than started alone, so the creator's calls reach the
        // same host, and received() on this object shows what arrived.
        creatorBackend = CreatorBackendStandIn.mount(leapServer);
        // External storage laid out as on a device, the public folders (Download...) inside it: one
        // folder for the whole run, as FileProvider keeps the roots it has read for the process.
        if (externalStorage == null) {
            externalStorage = Files.createTempDirectory("external-storage");
        }
        // Private and public external storage are the same folder, so a file saved to Download
        // lands directly under externalStorage.
        ShadowEnvironment.setExternalStorageDirectory(externalStorage);
        ShadowEnvironment.setExternalStoragePublicDirectory(externalStorage);
        // The device's fingerprint sensor, with one finger enrolled.
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(FingerprintManager.class));
        // Hardware present and one enrolled finger are both needed for the app to offer
        // fingerprint unlock at the PIN step.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // The store offers no update yet.
        ShadowPlayStore.offer(0);
        // The SDK's creator may draw over other apps and use the camera (its user has allowed it).
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * The device loses its network: no active connection, the server is out of reach, and the
     * device says so to the apps that listen, by their network callbacks and by broadcast.
     */
    public void goOffline() {
        // Without this guard a second call would store the already-null active info, and goOnline
        // would then restore no network at all.
        if (lostNetwork != null) {
            return;
        }
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The Network is read before the active info is cleared, because onLost must be given the
        // network that was actually lost.
        Network network = connectivity.getActiveNetwork();
        lostNetwork = connectivity.getActiveNetworkInfo();
        // Stopping the server makes requests fail as unreachable, not just look offline to the
        // connectivity checks.
        server.stop();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Both channels are notified because listeners may use registered callbacks or the
        // CONNECTIVITY_ACTION broadcast.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The network the device lost comes back, and the device says so as it said it was lost. */
    public void goOnline() throws IOException {
        if (lostNetwork == null) {
            return;
        }
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The server is back before the network is announced, so an app that reacts to onAvailable
        // by calling it gets through.
        server.restart();
        shadowOf(connectivity).setActiveNetworkInfo(lostNetwork);
        lostNetwork = null;
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Each callback gets the network that is active again after the restore above.
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void close() {
        // Called from try-with-resources and @After, whatever state the test left the network in.
        server.stop();
        leapServer.stop();
        System.clearProperty(ApiClientBuilder.BASE_URL_PROPERTY);
    }
}
