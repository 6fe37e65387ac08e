/*
 * Only a static no-op step and a private constructor, so the class is never instantiated.
 */
package app.login;

/**
 * Runs before the fingerprint key is (re)built. The Android keystore (API 23 and up) needs no
 * preparation before a key generation, so there is nothing to do.
 */
final class KeyGenSupport {
    private KeyGenSupport() {
    }

    static void prepare() {
    }
}
