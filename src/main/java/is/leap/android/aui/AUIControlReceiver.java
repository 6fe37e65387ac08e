/*
 * Sends each control broadcast to the UI listener, to the core's static calls or to the context
 * listener, chosen by its ACTION extra. VALUE carries the argument when a command needs one. The
 * receiver keeps no state of its own between broadcasts.
 */
package is.leap.android.aui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import is.leap.android.core.LeapCore;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the creator's commands (action "is.leap.android.aui.AUIControlReceiver", extras ACTION and
 * VALUE) to the core and the UI layer.
 */
public class AUIControlReceiver extends BroadcastReceiver {

    private final UIContextContract.UIListener uiListener;
    private final UIContextContract.ContextListener ui;

    /**
     * Package-private. AUIController.register builds it with the core's UI listener and the
     * controller itself.
     */
    AUIControlReceiver(UIContextContract.UIListener uiListener, UIContextContract.ContextListener ui) {
        this.uiListener = uiListener;
        this.ui = ui;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("ACTION");
        // A broadcast with no ACTION, or with an ACTION that matches no case, has no effect.
        if (action == null) return;
        switch (action) {
            case "API_KEY":
                // VALUE is passed as-is and may be null when the extra is absent.
                uiListener.verifyApiKeyFromCreator(intent.getStringExtra("VALUE"));
                break;
            case "devModeFlushProperties":
                uiListener.onDevModeFlushProp();
                break;
            case "devModeSetAppLocale":
                LeapCore.setAppLocale(intent.getStringExtra("VALUE"));
                break;
            case "START_PREVIEW":
                // The preview config: its projects under "data" and its options under "feature",
                // as in a config reply.
                try {
                    // Parse failures go to the catch and are only logged, so the listener never
                    // receives a bad preview.
                    JSONObject config = new JSONObject(intent.getStringExtra("VALUE"));
                    // A config without a data array is dropped without a log entry. feature may be
                    // absent, and optJSONObject then passes null.
                    if (config.optJSONArray("data") != null) {
                        uiListener.onPreviewConfigReceived(config.optJSONArray("data"), config.optJSONObject("feature"));
                    }
                } catch (JSONException | NullPointerException e) {
                    Logger.d("Preview config is not JSON: " + e.getMessage());
                }
                break;
            case "devModeEmbedProject":
                LeapCoreCache.enableEmbeddedProject(intent.getStringExtra("VALUE"));
                break;
            case "STOP":
                // The core is disabled first, then the controller clears its views, which it does
                // in a main-thread post.
                LeapCore.disable();
                ui.resetUiComponents();
                break;
            case "enableLogs":
                // Reads VALUE as a boolean extra, which falls back to false when it is absent or
                // holds another type.
                uiListener.enableLogsFromCreator(intent.getBooleanExtra("VALUE", false));
                break;
        }
    }
}
