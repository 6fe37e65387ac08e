/*
 * Wraps string encryption and decryption in security.CryptoUtils, which take a second string
 * argument. Any exception is turned into a logged error and an empty-string result.
 */
package app.core;

public class EncryptedPrefs {

    ErrorHandler crypto;

    public EncryptedPrefs(ErrorHandler c) {
        crypto = c;
    }

    public String encrypt(String somethingDecoded, String k2) {
        try {
            return security.CryptoUtils.encrypt(somethingDecoded, k2);
        } catch (Exception e) {
            crypto.logError(e);
            e.printStackTrace();
            // To callers, a failure therefore looks the same as an empty result.
            return "";
        }
    }

    public String decrypt(String somethingEncrypted, String k2) {
        try {
            return security.CryptoUtils.decrypt(somethingEncrypted, k2);
        } catch (Exception e) {
            crypto.logError(e);
            e.printStackTrace();
            return "";
        }
    }

    public EncryptedPrefs() {
        crypto = new ErrorHandler();
    }
}
