/*
 * Holds one constant only; the private constructor keeps the class from being instantiated.
 */
package config;

/**
 * Preference keys shared by the session store.
 */
public final class SessionKeys {
    public static final String CREDENTIAL = "key_credential";

    private SessionKeys() {
    }
}
