/*
 * Adds QR-secret authentication to the preview-fetching presenter contract.
 */
package is.leap.android.creator.g.i.f;

public interface QrSecretPresenter extends PreviewPresenter {
    void authenticateQrSecret2(String qrSecret, String apiKey);

    @Override
    void stop();
}
