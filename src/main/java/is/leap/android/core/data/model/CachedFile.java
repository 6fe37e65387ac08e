/*
 * Describes one downloadable file: its remote URL, used as the key, and the local path where it is
 * stored, with equality and hashing based on the key alone.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.FileUtils;

import java.util.Objects;

public class CachedFile {
    public final String key;
    public final String localPath;

    private CachedFile(String relativeFilePath, String key, String localPath) {
        this.key = key;
        this.localPath = localPath;
    }

    /**
     * Paths containing "/common/" are stored in the shared common folder instead of the given
     * localPath; either way the file name is appended to the chosen folder, and the key is
     * relativeFilePath resolved against baseUrl.
     */
    static CachedFile create(String baseUrl, String localPath, String relativeFilePath) {
        String localDir = localPath;
        if (isCommonPath(relativeFilePath)) {
            localDir = FileUtils.getPathEndingInSlash(FileUtils.getCommonFolder());
        }
        localPath = localDir + AppUtils.getFileName(relativeFilePath);
        String url = AppUtils.resolveUrl(baseUrl, relativeFilePath);
        return new CachedFile(relativeFilePath, url, localPath);
    }

    public static boolean isCommonPath(String relativeFilePath) {
        // A null path never counts as common.
        return relativeFilePath != null && relativeFilePath.contains("/common/");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Two instances for the same URL are equal even when their local paths differ.
        if (obj == null || CachedFile.class != obj.getClass()) return false;
        CachedFile file = (CachedFile) obj;
        return file.key.equals(key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }
}
