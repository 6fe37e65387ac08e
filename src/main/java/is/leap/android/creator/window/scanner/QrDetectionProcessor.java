/*
 * Turns barcode detections into validated QR metadata. The raw text of the first detected barcode
 * is parsed as JSON into QRMetaData, and empty or non-JSON text is dropped without any report.
 * Metadata whose owner is not LEAP, or whose platform type is not ANDROID, is reported as a
 * localized error. Otherwise it is passed on to the QrResultListener.
 */
package is.leap.android.creator.window.scanner;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;
import is.leap.android.creator.R;
import is.leap.android.creator.model.QRMetaData;

import org.json.JSONException;
import org.json.JSONObject;

public final class QrDetectionProcessor implements Detector.Processor<Barcode> {
    private final QrResultListener resultListener;

    public QrDetectionProcessor(QrResultListener validationListener) {
        resultListener = validationListener;
    }

    private QRMetaData parseMetaData(SparseArray<Barcode> detections) {
        if (detections == null || detections.size() == 0) return null;
        // Only the item at index 0 is read; any further barcodes in the same batch are ignored.
        final Barcode barcode = detections.valueAt(0);
        if (barcode == null || barcode.rawValue.length() == 0) return null;
        try {
            final JSONObject object = new JSONObject(barcode.rawValue);
            return QRMetaData.Companion.getQRMetaData(object);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        final QRMetaData metaData = parseMetaData(detections.getDetectedItems());
        // Detections without a parsable code produce no callback, so the listener hears only about
        // parsed codes.
        if (metaData == null) return;
        Logger.logQrScanner("QRCode: metaData: " + metaData);

        // A null or different owner fails here; unlike the platform check, this case also sends an
        // error message through the SDK.
        if (!"LEAP".equals(metaData.getOwner())) {
            Logger.logQrScanner("QRCode: Incorrect owner, found: " + metaData.getOwner() + ", expected: LEAP");
            resultListener.onQrError(CreatorSdk.getLocalizedString(R.string.wfx_incorrect_qr_client));
            CreatorSdk.getInstance()
                .sendErrorMessage(CreatorSdk.getLocalizedString(R.string.wfx_incorrect_owner_in_qr_dev));
            return;
        }

        if (!"ANDROID".equals(metaData.getPlatformType())) {
            Logger.logQrScanner("QRCode: Incorrect platformType, found: " + metaData.getPlatformType() +
                ", expected: ANDROID");
            resultListener.onQrError(CreatorSdk.getLocalizedString(R.string.wfx_incorrect_platform));
            return;
        }

        resultListener.onQrMetaData(metaData);
    }

    @Override
    public void release() {
        Logger.logQrScanner("QRCodeProcessor released");
    }
}
