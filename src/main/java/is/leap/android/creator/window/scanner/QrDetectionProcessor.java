package is.leap.android.creator.window.scanner;

import android.util.SparseArray;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;
import is.leap.android.creator.R;
import is.leap.android.creator.model.QRMetaData;

import org.json.JSONException;
import org.json.JSONObject;

public final class QrDetectionProcessor implements b6.b_2.b_3<c6.a_2> {
    private final QrResultListener resultListener;

    public QrDetectionProcessor(QrResultListener validationListener) {
        resultListener = validationListener;
    }

    private QRMetaData parseMetaData(SparseArray<c6.a_2> detections) {
        // Only the first detection is used; any other codes in the same frame are ignored.
        if (detections == null || detections.size() == 0) return null;
        final c6.a_2 barcode = detections.valueAt(0);
        // The raw value must hold a JSON object; anything else yields null and the frame is
        // silently skipped.
        if (barcode == null || barcode.f.length() == 0) return null;
        try {
            final JSONObject object = new JSONObject(barcode.f);
            return QRMetaData.Companion.getQRMetaData(object);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void receiveDetections(b6.b_2.a_2<c6.a_2> detections) {
        final QRMetaData metaData = parseMetaData(detections.a());
        // Unparseable frames produce no error callback, so the scanner keeps trying on later
        // frames.
        if (metaData == null) return;
        Logger.logQrScanner("QRCode: metaData: " + metaData);

        // The owner is checked before the platform, and only a wrong owner is also reported to the
        // SDK error channel.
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
