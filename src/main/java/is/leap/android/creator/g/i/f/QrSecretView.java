/*
 * A scanner view that can also show decoded QR metadata and authentication errors.
 */
package is.leap.android.creator.g.i.f;

import is.leap.android.creator.model.QRMetaData;

public interface QrSecretView extends ScannerView {
    void showQrMetaData(QRMetaData qRMetaData);

    void showAuthError(String message);
}
