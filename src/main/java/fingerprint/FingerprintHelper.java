/*
 * Returns the system fingerprint service from the stored context on each call; it is looked up
 * fresh every time and is null if the platform offers none.
 */
package fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

/**
 * Hands out the device's fingerprint sensor.
 */
public class FingerprintHelper {
    private final Context context;

    public FingerprintHelper(Context context) {
        this.context = context;
    }

    public FingerprintManager getFingerprintManager() {
        return context.getSystemService(FingerprintManager.class);
    }
}
