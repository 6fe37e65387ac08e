/*
 * Sets the package-private fingerprintHelper field on an already constructed
 * FingerprintAuthenticator.
 */
package app.login;

import fingerprint.FingerprintHelper;

public final class AuthenticatorInjector {

    public static void injectHelper(FingerprintAuthenticator instance, FingerprintHelper fingerprintHelper) {
        instance.fingerprintHelper = fingerprintHelper;
    }
}
