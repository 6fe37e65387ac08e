/*
 * Answers every instance-ID request from Firebase's Rpc at once with a bundle holding one push
 * token, kept in a static field shared by all callers. The token is the one setToken named, or
 * else a random 48-byte value generated on first use and encoded as URL-safe Base64 without
 * padding or line breaks. It keeps that value until setToken replaces it.
 */
package com.zennelio.heishopbrazil;

import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;

/**
 * The device's Google Play services instance-ID service for the start command and the job tests
 * (host code, not the app's), which Firebase's instance ID asks through its Rpc: a registration
 * gets the device's push token, the one setToken names or, without one, a token of the device's
 * own.
 */
@Implements(Rpc.class)
public class ShadowInstanceIdService {
    private static String token;

    @Implementation
    protected Task<Bundle> send(Bundle request) {
        Bundle reply = new Bundle();
        reply.putString("registration_id", token());
        return Tasks.forResult(reply);
    }

    /** The device's push token. */
    public static synchronized String token() {
        // The token is created lazily under the class lock, so concurrent first calls all get the
        // same token.
        if (token == null) {
            byte[] random = new byte[48];
            new SecureRandom().nextBytes(random);
            token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return token;
    }

    /** The device's push token, set before the app asks for it. */
    public static synchronized void setToken(String deviceToken) {
        // Passing null makes the next token() call generate a fresh random token.
        token = deviceToken;
    }
}
