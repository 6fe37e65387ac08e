/*
 * Fetches the segmentation config by downloading url + "/segmentation.json" into a fixed file in
 * the resource folder, then reports through SegmentationCallback. On success the earlier stored
 * copy and the new reply are both parsed and passed to onLoaded; on failure the stored file is
 * read again and passed to onLocalLoaded. onUnavailable covers a parse error on either path and a
 * missing local file.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.data.model.h0.SegmentConfig;
import is.leap.android.core.networking.ApiRequestBuilder;
import is.leap.android.core.networking.Priority;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.util.FileUtils;

import org.json.JSONException;

/**
 * Downloads the segmentation config, falling back to the locally stored copy.
 */
public class SegmentationRepositoryImpl extends ApiRequestBuilder implements SegmentationRepository {

    private final FileRepository fileRepository;

    public SegmentationRepositoryImpl(FileRepository fileRepository) {
        this.fileRepository = fileRepository;
    }

    /**
     * Example: "base" gives "base/segmentation.json".
     */
    private String getSegmentationPath(String url) {
        return url + "/segmentation.json";
    }

    @Override
    public void fetchSegmentation(String url, SegmentationCallback callback) {
        // Read before the download starts, since the download is given the same folder and file
        // name; onSuccess uses this earlier snapshot as the local config.
        final String localConfig = fileRepository.getFileContentDetail(FileUtils.getWhatfixResourceFolder(), "/segmentation.json");
        fileRepository.download(FileUtils.getWhatfixResourceFolder(), "/segmentation.json",
                getSegmentationPath(url), new FileRepository.ResponseListener() {
                    @Override
                    public void onSuccess(Http.Response response) {
                        try {
                            SegmentConfig localFlowConfig = SegmentConfig.fromString(localConfig);
                            SegmentConfig newConfig = SegmentConfig.fromJson(response.asJSONObject());
                            callback.onLoaded(localFlowConfig, newConfig);
                        } catch (JSONException e) {
                            callback.onUnavailable();
                        }
                    }

                    @Override
                    public void onFailure() {
                        // The failure path reads the file anew instead of using localConfig; null
                        // content goes straight to onUnavailable.
                        String fileContent = FileUtils.convertFileToStr(FileUtils.getWhatfixResourceFolder(),
                                "/segmentation.json");
                        if (fileContent != null) {
                            try {
                                callback.onLocalLoaded(SegmentConfig.fromString(fileContent));
                                return;
                            } catch (JSONException ignored) {
                            }
                        }
                        callback.onUnavailable();
                    }
                }, Priority.LOW, true);
    }
}
