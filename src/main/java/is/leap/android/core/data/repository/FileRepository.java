/*
 * Contract for downloading a URL into a local file at a given network priority and for reading a
 * stored file back as text.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.networking.Priority;
import is.leap.android.core.networking.http.Http;

import java.io.File;

public interface FileRepository {

    void download(File localFile, String url, Priority priority);

    interface ResponseListener {
        void onSuccess(Http.Response response);

        void onFailure();
    }

    /**
     * The listener form reports success or failure; replaceWithNewFile chooses between replacing
     * and reusing a file already present.
     */
    void download(String folderName, String fileName, String url, ResponseListener responseListener, Priority priority, boolean replaceWithNewFile);


    String getFileContentDetail(String folder, String fileName);
}
