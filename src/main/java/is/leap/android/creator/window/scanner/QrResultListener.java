/*
 * Receives either parsed QR metadata or a localized error text.
 */
package is.leap.android.creator.window.scanner;

import is.leap.android.creator.model.QRMetaData;

public interface QrResultListener {
    void onQrMetaData(QRMetaData metaData);

    void onQrError(String error);
}
