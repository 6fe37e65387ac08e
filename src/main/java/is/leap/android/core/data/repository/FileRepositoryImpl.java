/*
 * Downloads a URL as a GET request queued through a shared PriorityFileDownloadManager, and writes
 * the response body to disk inside the HTTP callback. One overload writes only if no file exists
 * and reports nothing back. The other builds the path from folder and file name, may replace an
 * existing file, and notifies a ResponseListener. Errors go both to the SDK log for the current
 * session and to the HTTP logger. Stored files are read back as a single string.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.logging.LogFacade;
import is.leap.android.core.networking.Priority;
import is.leap.android.core.networking.http.Http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;

public class FileRepositoryImpl implements FileRepository {

    private final PriorityFileDownloadManager downloadManager;

    public FileRepositoryImpl(PriorityFileDownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    /**
     * Returns at once, without sending a request, if the file is already on disk.
     */
    public void download(final File file, final String url, final Priority priority) {
        if (file.exists())
            return;

        Http.HttpCb fileDownloadCb = new Http.HttpCb() {
            @Override
            public void onResponse(Http.Request req, Http.Response res) {
                // A non-200 status is only logged; this overload has no listener to inform.
                if (res.status != HttpURLConnection.HTTP_OK) {
                    logError("download() : failed, http status code : " + res.status);

                } else {
                    // Checked again because the file may have been written by another request
                    // while this one was queued.
                    if (file.exists())
                        return;
                    try {
                        file.createNewFile();
                        // The whole body in res.data is written in one call; write errors are only
                        // logged.
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(res.data);
                        fos.close();
                        LeapLogger.http("download() done for file : " + file.getAbsolutePath());
                    } catch (FileNotFoundException e) {
                        logError(e.getMessage() + " : file : " + file.getAbsolutePath());
                    } catch (IOException e) {
                        logError(e.getMessage() + " : file : " + file.getAbsolutePath());
                    }
                }
            }

            @Override
            public void onFailure(Http.Request req, Http.Response res, Exception e) {
                logError("download() : onFailure() for : " + url + " : " + e.getMessage());
            }
        };

        // Going through the manager means a second call for the same URL joins the pending task
        // instead of starting a new one.
        Http.Request request = new Http.Request("GET").addLogsInDb(false).setHttpCb(fileDownloadCb).url(url);
        downloadManager.download(request, priority);
    }

    @Override
    public void download(final String folderName, final String fileName, String url, final ResponseListener responseListener, Priority priority, final boolean replaceWithNewFile) {

        Http.HttpCb fileDownloadCb = new Http.HttpCb() {
            @Override
            public void onResponse(Http.Request req, Http.Response res) {
                if (res.status != HttpURLConnection.HTTP_OK) {
                    logError("download() : failed,http status code : " + res.status);
                    if (responseListener != null)
                        responseListener.onFailure();
                } else {

                    // The target path is resolved only when the response arrives.
                    File file = new File(folderName, fileName);
                    // With replaceWithNewFile false, an existing file is kept unchanged and the
                    // listener still gets onSuccess with this response.
                    if (file.exists()) {
                        if (replaceWithNewFile) {
                            boolean deleted = file.delete();
                            //If not deleted the below code will rewrite the bytes same as fos.write(res.data) (overwriting)
                            LeapLogger.http("file deleted status: " + deleted + ": " + fileName);
                        } else {
                            if (responseListener != null)
                                responseListener.onSuccess(res);
                            return;
                        }
                    }

                    try {
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(res.data);
                        fos.close();
                        LeapLogger.http("download() done for file : " + file.getAbsolutePath());
                    } catch (FileNotFoundException e) {
                        logError(e.getMessage() + " : fileName : " + fileName);
                    } catch (IOException e) {
                        logError(e.getMessage() + " : fileName : " + fileName);
                    }


                    // Reached after the write step whether or not it threw; write errors are
                    // logged above and are not passed to the listener.
                    if (responseListener != null)
                        responseListener.onSuccess(res);
                }
            }

            @Override
            public void onFailure(Http.Request req, Http.Response res, Exception e) {
                if (responseListener != null)
                    responseListener.onFailure();
            }
        };

        Http.Request request = new Http.Request("GET").addLogsInDb(false).setHttpCb(fileDownloadCb).url(url);
        downloadManager.download(request, priority);
    }

    private static void logError(String errorMessage) {
        LogFacade.logSdkMessage(LeapCoreCache.leapSessionId, errorMessage);
        LeapLogger.http(errorMessage);
    }

    @Override
    public String getFileContentDetail(String folderName, String fileName) {
        File file = new File(folderName, fileName);
        String content = null;
        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                content = sb.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }
}
