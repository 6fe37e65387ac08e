/*
 * Queues HTTP downloads on a pool and merges repeat requests for the same URI. Each request's
 * callback is wrapped so its map entry is removed after the caller's callback has run. A request
 * whose URI is still pending does not create a new task: the existing task may be raised in
 * priority and is handed the newer request.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.networking.Priority;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.HttpRequestExecutor;
import is.leap.android.core.networking.http.HttpRequestTask;

import java.util.HashMap;
import java.util.Map;

public class PriorityFileDownloadManager {

    private final Map<String, HttpRequestTask> pendingRequests = new HashMap<>();

    public void download(final Http.Request request, Priority priority) {
        // The callback is wrapped before the duplicate check, so the newer request given to a
        // pending task also clears the map entry when it finishes.
        final Http.HttpCb originalCallback = request.httpCb;
        request.setHttpCb(new Http.HttpCb() {
            @Override
            public void onFailure(final Http.Request req, Http.Response res, Exception e) {
                originalCallback.onFailure(req, res, e);
                // Removal comes after the caller's callback, so the URI counts as pending until
                // that callback returns.
                pendingRequests.remove(req.uri);
            }

            @Override
            public void onResponse(final Http.Request req, Http.Response res) {
                originalCallback.onResponse(req, res);
                pendingRequests.remove(req.uri);
            }
        });

        if (pendingRequests.containsKey(request.uri)) {
            HttpRequestTask requestTask = pendingRequests.get(request.uri);
            if (requestTask != null) {
                LeapLogger.http("Already in queue: " + request.uri);
                // A higher ordinal counts as higher priority; a repeat call can raise a task's
                // priority but never lower it.
                if (priority.ordinal() > requestTask.getPriority().ordinal()) {
                    Priority oldPriority = requestTask.getPriority();
                    requestTask.setPriority(priority);
                    LeapLogger.http("Changing priority from " + oldPriority + " to " + priority);
                }
                requestTask.setRequest(request);
                return;
            }
        }

        HttpRequestExecutor httpExecutor = new HttpRequestExecutor();
        HttpRequestTask httpRequestTask = new HttpRequestTask(request, priority);
        // The task is registered before it is sent, so a repeat call made while it runs finds it.
        pendingRequests.put(request.uri, httpRequestTask);

        LeapLogger.http("Adding to queue with priority " + priority + " : " + request.uri);
        httpExecutor.setRequest(request).sendOnPool(httpRequestTask);
    }
}
