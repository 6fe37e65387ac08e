/*
 * Starts a KeyGenParameterSpec.Builder for a keystore alias and purpose flags in one static call.
 */
package app.login;

import android.security.keystore.KeyGenParameterSpec;

public final class KeyGenBuilderFactory {
  public static KeyGenParameterSpec.Builder newBuilder(String keyStoreAlias, int purposes) {
    return new KeyGenParameterSpec.Builder(keyStoreAlias, purposes);
  }
}
