/*
 * Fetches the app's creator configuration, copies it into CreatorSettings and reports the outcome
 * to a ConfigListener. fetchConfig hands the session id and CreatorSdk's user id to a
 * ConfigFetcher built lazily on the given OkHttpManager, with a ConfigResultHandler as the
 * callback. The handler branches on the Result type. An error result is reported only for code 404
 * and then passed to onConfigFailure. An exception result is logged, reported and passed to
 * onConfigException, and a success is parsed by parseConfig before onConfigFetched. The public
 * static helpers only forward to private members so the inner handler can reach them.
 */
package is.leap.android.creator.managers;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;
import is.leap.android.creator.model.config.ClassNameConfig;
import is.leap.android.creator.model.config.ClassNameFilter;
import is.leap.android.creator.model.config.OpacityConfig;
import is.leap.android.creator.model.network.Result;
import is.leap.android.creator.model.data.ValidationEndPoint;
import is.leap.android.creator.f.ConfigFetcher;
import is.leap.android.creator.f.OkHttpManager;
import is.leap.android.creator.data.CreatorSettings;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigManager {
    private final ConfigListener listener;
    private final OkHttpManager okhttpManager;
    /**
     * One ConfigFetcher is built on the first fetch and reused for later ones.
     */
    private final Lazy configApi = LazyKt.lazy(new Function0<ConfigFetcher>() {
        @Override
        public final ConfigFetcher invoke() {
            return new ConfigFetcher(okhttpManager);
        }
    });

    private final void logError(String message) {
        CreatorSdk.getInstance().sendErrorMessage(message);

    }

    /**
     * Only a 404 goes to error reporting; other codes reach the listener's onConfigFailure without
     * being reported here.
     */
    private final void handleErrorStatus(String errorMsg, int statusCode) {
        if (statusCode == 404) {
            logError(errorMsg);
        }
    }
private final ConfigFetcher getConfigApi() {
    return (ConfigFetcher)this.configApi.getValue();
}
    /**
     * Precondition: leapUID must be non-null, and CreatorSdk.getUserId() must be non-null, or a
     * Kotlin check throws before any request.
     */
    public final void fetchConfig(String leapUID) {
        Intrinsics.checkNotNullParameter(leapUID, "leapUID");
        ConfigFetcher configFetcher = this.getConfigApi();
        String apiKey = CreatorSdk.getUserId();
        Intrinsics.checkNotNullExpressionValue(apiKey, "getAPIKey()");

        configFetcher.fetchConfig(leapUID, apiKey, new ConfigResultHandler());
    }
    /**
     * Implements Kotlin's Function1 so ConfigFetcher can call it with the Result; invoke always
     * returns Unit.
     */
    private final class ConfigResultHandler extends Lambda implements Function1 {
        ConfigResultHandler() {
            super(1);
        }

        public final void handleResult(Result it) {
            Intrinsics.checkNotNullParameter(it, "it");
            // A Result of any other type is ignored, and the listener is not called.
            if (it instanceof Result.ErrorResult) {
                ConfigManager.reportFailure(ConfigManager.this, ((Result.ErrorResult)it).getData(), ((Result.ErrorResult)it).getCode());
                ConfigManager.getListener(ConfigManager.this).onConfigFailure(((Result.ErrorResult)it).getCode());
            } else if (it instanceof Result.ExceptionResult) {
                Logger.logConfig(((Result.ExceptionResult)it).getData());
                ConfigManager.reportError(ConfigManager.this, ((Result.ExceptionResult)it).getData());
                ConfigManager.getListener(ConfigManager.this).onConfigException();
            } else if (it instanceof Result.SuccessResult) {
                try {
                    ConfigManager.applyConfig(ConfigManager.this, ((Result.SuccessResult)it).getData());
                    ConfigManager.getListener(ConfigManager.this).onConfigFetched();
                } catch (JSONException e) {
                    ConfigManager.getListener(ConfigManager.this).onConfigException();
                }
            }
        }

        @Override
        public Object invoke(Object result) {
            this.handleResult((Result)result);
            return Unit.INSTANCE;
        }
    }

    /**
     * Static forwarders like this one let ConfigResultHandler call private members of the outer
     * instance.
     */
    public static final void reportError(ConfigManager configManager, String errorMsg) {
        configManager.logError(errorMsg);
    }
    public static final void reportFailure(ConfigManager configManager, String failureMessage, int statusCode) {
        configManager.handleErrorStatus(failureMessage, statusCode);
    }

    /**
     * A null config changes nothing, yet the handler still reports onConfigFetched. data and
     * data.documentation are required: getJSONObject throws JSONException when either is missing,
     * and values already written to CreatorSettings before that point stay written.
     */
    private final void parseConfig(JSONObject config) throws JSONException {
        if (config == null) {
        } else {
            JSONObject dataBlock = config.getJSONObject("data");
            JSONObject params = dataBlock.optJSONObject("params");
            if (params != null) {
                // A missing viewAlphaIgnoreLimit falls back to 240; a missing params block keeps
                // the previous value.
                CreatorSettings.screenWidth = params.optInt("viewAlphaIgnoreLimit", 240);
            }

            JSONObject feature = dataBlock.optJSONObject("feature");
            if (feature != null) {
                // For an absent key, optJSONObject passes null to fromJson.
                CreatorSettings.INSTANCE.setSessionInfo(OpacityConfig.fromJson(feature.optJSONObject("filterByOpaqueViews")));
                CreatorSettings.sessionSettings = ClassNameFilter.fromJson(feature.optJSONObject("filterByNoHideDescendants"));
                CreatorSettings.appConfig = ClassNameConfig.fromJson(feature.optJSONObject("doNotFilter"));
                // The config's enableLogs flag is stored through setPaused; CreatorManager later
                // passes isPaused() to AuiControl.enableLogs.
                CreatorSettings.INSTANCE.setPaused(feature.optBoolean("enableLogs", false));
            }

            // optString never returns null here, so a missing appName still replaces the stored
            // value.
            CreatorSettings.INSTANCE.setUniqueId(dataBlock.optString("appName"));
            JSONObject documentation = dataBlock.getJSONObject("documentation");
            CreatorSettings.previewDeviceDocLink = documentation.optString("previewDevice");
            CreatorSettings.connectSampleAppDocLink = documentation.optString("connectSampleApp");
            CreatorSettings.generateQrHelpLink = documentation.optString("generateQrHelp");
            // setupMetadata is read from the top level of the response, not from data.
            JSONObject setupMetadata = config.optJSONObject("setupMetadata");
            if (setupMetadata != null) {
                JSONArray validationEndpoint = setupMetadata.optJSONArray("validationEndpoints");
                ArrayList endpoints = new ArrayList();
                // A missing or empty endpoints array leaves the saved endpoints as they were;
                // entries that are not objects are skipped.
                if (validationEndpoint != null && validationEndpoint.length() != 0) {
                    int length = validationEndpoint.length();
                    int indx = 0;
                    if (length > 0) {
                        do {
                            int next = indx + 1;
                            JSONObject endPoint = validationEndpoint.optJSONObject(indx);
                            if (endPoint != null) {
                                String name = endPoint.optString("name");
                                String url = endPoint.optString("url");
                                String successMsg = endPoint.optString("successMsg");
                                String errorMsg = endPoint.optString("errorMsg");
                                ValidationEndPoint validationPoint = new ValidationEndPoint(name, url, successMsg, errorMsg, null, null, 48, null);
                                endpoints.add(validationPoint);
                            }

                            indx = next;
                        } while(indx < length);
                    }

                    // Replaces the saved list as a whole, so an array holding only non-object
                    // entries, such as [1, "x"], saves an empty list.
                    CreatorSettings.INSTANCE.setScreenItems(endpoints);
                }
            }

        }
    }

    public static final void applyConfig(ConfigManager configManager, JSONObject it) throws JSONException {
        configManager.parseConfig(it);
    }

    public static final ConfigListener getListener(ConfigManager configManager) {
        return configManager.listener;
    }

    /**
     * For each recognized Result, exactly one of these is called.
     */
    public interface ConfigListener {
        void onConfigFetched();
        void onConfigFailure(int statusCode);
        void onConfigException();
    }

    /**
     * Throws if either argument is null.
     */
    public ConfigManager(ConfigListener configurationListener, OkHttpManager okhttpManager) {
        Intrinsics.checkNotNullParameter(configurationListener, "configurationListener");
        Intrinsics.checkNotNullParameter(okhttpManager, "okhttpManager");
        this.listener = configurationListener;
        this.okhttpManager = okhttpManager;
    }
}
