/*
 * Declares an asynchronous segmentation fetch whose callback reports both local and remote
 * configs, only the local one, or neither.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.data.model.h0.SegmentConfig;

public interface SegmentationRepository {

    interface SegmentationCallback {
        void onLoaded(SegmentConfig localConfig, SegmentConfig remoteConfig);
        void onLocalLoaded(SegmentConfig localConfig);
        void onUnavailable();
    }

    void fetchSegmentation(String url, SegmentationCallback callback);
}
