/*
 * Makes AppUpdateManagerFactory.create return a new FakeAppUpdateManager on each call. Each fake
 * is preloaded with the version code last passed to offer.
 */
package com.zennelio.heishopbrazil;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Play Store update service for the start command and the job tests (host code, not
 * the app's): where the app asks AppUpdateManagerFactory.create, it gets the app-update library's
 * own FakeAppUpdateManager, which offers the version the store has (none until offer names one).
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowPlayStore {
    /**
     * The value is static, so it applies to every manager created from then on, until offer is
     * called again. Managers created earlier keep the state they were given.
     */
    private static int offered;

    @Implementation
    protected static AppUpdateManager create(Context context) {
        FakeAppUpdateManager store = new FakeAppUpdateManager(context);
        // Zero or a negative code leaves the fake with no update available.
        if (offered > 0) {
            store.setUpdateAvailable(offered);
        }
        return store;
    }

    /** The version code the store offers from now on; 0 for none. */
    public static void offer(int versionCode) {
        offered = versionCode;
    }
}
