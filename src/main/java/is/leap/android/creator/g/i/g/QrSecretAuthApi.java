/*
 * Sends a QR secret for authentication, optionally under an API key.
 */
package is.leap.android.creator.g.i.g;

public interface QrSecretAuthApi {
    void authenticateQrSecret(String qrSecret, String apiKey);
}
