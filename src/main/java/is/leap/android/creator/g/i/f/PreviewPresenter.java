/*
 * Contract for starting a preview-config fetch and cancelling it with stop().
 */
package is.leap.android.creator.g.i.f;

public interface PreviewPresenter {
    void fetchPreviewConfig2(String apiKey, String previewId, String appVersionName);

    void stop();
}
