/*
 * Wraps a Cipher in a FingerprintManager.CryptoObject through one static call, nothing more.
 */
package app.login;

import android.hardware.fingerprint.FingerprintManager;

import javax.crypto.Cipher;

public final class FingerprintCryptoFactory {
  public static FingerprintManager.CryptoObject newCryptoObject(Cipher cipher) {
    return new FingerprintManager.CryptoObject(cipher);
  }
}
