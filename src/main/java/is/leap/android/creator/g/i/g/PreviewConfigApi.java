/*
 * Fetches the preview config for an API key, an app version name and a preview id.
 */
package is.leap.android.creator.g.i.g;

public interface PreviewConfigApi {
    void fetchPreviewConfig(String apiKey, String appVersionName, String previewId);
}
