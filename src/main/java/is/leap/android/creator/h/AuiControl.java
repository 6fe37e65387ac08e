/*
 * Sends control commands to a receiver as Android broadcast intents. Each command method builds an
 * Intent with a fixed receiver action, puts a command name under "ACTION" and any argument under
 * "VALUE", and hands it to sendIntent. sendIntent limits delivery to the host application's
 * package before broadcasting. The logs print "***" for the API key but show preview config and
 * URL text as given.
 */
package is.leap.android.creator.h;

import android.content.Intent;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;

import kotlin.jvm.internal.Intrinsics;

public final class AuiControl {

    /**
     * The only instance: the constructor is private and the static block creates it once when the
     * class loads.
     */
    public static final AuiControl instance;

    static {
        instance = new AuiControl();
    }

    private AuiControl() {}

    /**
     * Unlike the other commands this one is static, so it reaches the private sendIntent through
     * the shared instance.
     */
    public static final void sendApiKey(String apiKey) {
        Intrinsics.checkNotNullParameter(apiKey, "apiKey");
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "API_KEY");
        intent.putExtra("VALUE", apiKey);
        Logger.logBroadcast("Sending api to aui sdk: action: API_KEY");
        Logger.logBroadcast("Sending api to aui sdk: value: ***");
        AuiControl.instance.sendIntent(intent);
    }

    /**
     * The command has no VALUE extra, so the receiver gets only the ACTION name. The same holds
     * for stop.
     */
    public final void flushDevProperties() {
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "devModeFlushProperties");
        this.sendIntent(intent);
    }

    public final void setAppLocale(String appLocale) {
        Intrinsics.checkNotNullParameter(appLocale, "appLocale");
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "devModeSetAppLocale");
        intent.putExtra("VALUE", appLocale);
        this.sendIntent(intent);
    }

    public final void startPreview(String config) {
        Intrinsics.checkNotNullParameter(config, "config");
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "START_PREVIEW");
        intent.putExtra("VALUE", config);
        Logger.logBroadcast("Sending preview config to aui sdk: action: START_PREVIEW");
        Logger.logBroadcast(Intrinsics.stringPlus("Sending preview config to aui sdk: value: ", config));
        this.sendIntent(intent);
    }

    public final void embedProject(String projectId) {
        Intrinsics.checkNotNullParameter(projectId, "projectId");
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "devModeEmbedProject");
        intent.putExtra("VALUE", projectId);
        this.sendIntent(intent);
    }

    public final void stop() {
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "STOP");
        Logger.logBroadcast("Stop AUI experience: action: STOP");
        this.sendIntent(intent);
    }

    public final void enableLogs(boolean enabled) {
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "enableLogs");
        // The value is put as a boolean extra, not a string, so the receiver must read it with the
        // boolean getter.
        intent.putExtra("VALUE", enabled);
        Logger.logBroadcast(Intrinsics.stringPlus("Sending enabledLogging to aui sdk: ", enabled));
        this.sendIntent(intent);
    }

    /**
     * This targets a different receiver action and uses its own keys, API_KEY and WEB_URL, instead
     * of the ACTION/VALUE pair.
     */
    public final void initSampleApp(String apiKey, String webUrl) {
        Intrinsics.checkNotNullParameter(apiKey, "apiKey");
        Intrinsics.checkNotNullParameter(webUrl, "webUrl");
        Intent intent = new Intent("is.leap.android.sample.receiver.SampleAppReceiver");
        intent.putExtra("API_KEY", apiKey);
        intent.putExtra("WEB_URL", webUrl);
        Logger.logBroadcast("Sending init to sample app, apiKey: ***");
        Logger.logBroadcast(Intrinsics.stringPlus("Sending init to sample app, url: ", webUrl));
        this.sendIntent(intent);
    }

    private final void sendIntent(Intent intent) {
        // Setting the package makes the broadcast go only to this application, so CreatorSdk must
        // already hold an application before any command is sent.
        intent.setPackage(CreatorSdk.getInstance().getApplication().getPackageName());
        CreatorSdk.getInstance().getApplication().sendBroadcast(intent);
    }

}
