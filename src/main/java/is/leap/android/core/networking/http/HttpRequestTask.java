/*
 * Runs one Http.Request over HttpURLConnection on a worker thread. run opens and configures the
 * connection and writes the body, timing that step. readResponse then reads the status, headers
 * and body, fires progress, and hands the Response to the request's callback before reporting the
 * exchange to EventReporter. An IOException is passed to the callback with no response, and once
 * readResponse has started the connection is always disconnected.
 */
package is.leap.android.core.networking.http;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.reporting.EventReporter;
import is.leap.android.core.logging.LogFacade;
import is.leap.android.core.networking.PriorityRunnable;
import is.leap.android.core.networking.Priority;
import is.leap.android.core.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

@Instrumented
public class HttpRequestTask extends PriorityRunnable {

    private Http.Request request;

    public void setRequest(Http.Request request) {
        this.request = request;
    }

    public HttpRequestTask(Http.Request request) {
        this.request = request;
    }

    public HttpRequestTask(Http.Request request, Priority priority){
        super(priority);
        this.request = request;
    }

    /**
     * Every line goes to the HTTP logger; it is also stored as an SDK message under the current
     * session only when the request asks for that.
     */
    private void log(String val, boolean addLogsInDb) {
        if (addLogsInDb) {
            LogFacade.logSdkMessage(LeapCoreCache.leapSessionId, val);
        }
        LeapLogger.http(val);
    }

    private void readResponse(HttpURLConnection urlConnection, long startTime, long endTime) throws IOException {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            int responseCode = urlConnection.getResponseCode();
            log("Response Status Code : " + responseCode + " for URL: " + urlConnection.getURL(), request.addLogsInDb);
            String responseMessage = urlConnection.getResponseMessage();
            // Headers are copied into a case-insensitive map so lookups such as Content-Length
            // match any casing. The null key that HttpURLConnection uses for the status line is
            // removed first, because that comparator cannot take null.
            TreeMap<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Map<String, List<String>> responseHeaders = new HashMap<>(urlConnection.getHeaderFields());
            responseHeaders.remove(null);
            headers.putAll(responseHeaders);
            // Only 2xx and 3xx statuses read the normal stream. Other statuses read the error
            // stream, which may be null, hence the null check in the read loop.
            boolean success = responseCode >= 200 && responseCode < 400;
            if (success) {
                inputStream = urlConnection.getInputStream();
            } else {
                inputStream = urlConnection.getErrorStream();
            }
            // -1 means there is no Content-Length, and then no progress is fired. With
            // Content-Length 6000 and reads of 4096 then 1904 bytes, progress goes 0/6000,
            // 4096/6000, 6000/6000, then 6000/6000 once more.
            int final_count = -1;
            if (headers.containsKey("Content-Length")) {
                String header = headers.get("Content-Length").get(0);
                final_count = Integer.parseInt(header);
            }
            if (final_count != -1) {
                request.fireProgress(0, final_count);
            }
            int count;
            int total = 0;
            byte[] buff = new byte[4096];
            while (inputStream != null && (count = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, count);
                total += count;
                if (final_count != -1) {
                    request.fireProgress(total, final_count);
                }
            }
            if (final_count != -1) {
                request.fireProgress(final_count, final_count);
            }
            Http.Response response = new Http.Response(outputStream.toByteArray(), responseCode, responseMessage, headers);
            if(!success) {
                // Error bodies are written to the HTTP log only, not to the stored SDK messages.
                LeapLogger.http("Response Body : " + response.asString());
            }
            request.sendResponse(response, null);
            // The callback runs before the event is reported. startTime and endTime cover only
            // connection setup and body upload, not reading the response.
            EventReporter.sendEvent(request.method,request.header, request.uri, AppUtils.bytesToUtf8String(request.body), request.query, startTime, endTime, response.respHeaders, responseCode, response.asString(), response.message);
        } finally {
            // Runs even if reading throws, so the connection is released before the IOException
            // reaches run.
            urlConnection.disconnect();
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    private HttpURLConnection openConnection() throws IOException {
        // The encoded query, which starts with '?' when present, is appended to uri as it is.
        URL url = new URL(request.uri + request.getQueryString());
        URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(urlConnection);
        String method = request.method;
        httpsURLConnection.setRequestMethod(method);
        httpsURLConnection.setConnectTimeout(10000);
        httpsURLConnection.setDoInput(true);
        log("Method : " + method + " : URL : " + url, request.addLogsInDb);
        if(!request.header.isEmpty())
            log("Headers : " + request.header, request.addLogsInDb);
        if(request.body != null)
            LeapLogger.http("Request Body : " + AppUtils.bytesToUtf8String(request.body));
        // Request properties are set before the output stream is opened, because HttpURLConnection
        // rejects them once the request has been sent.
        for (Map.Entry<String, String> entry : request.header.entrySet()) {
            httpsURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        if (request.body != null) {
            httpsURLConnection.setDoOutput(true);
            OutputStream os = httpsURLConnection.getOutputStream();
            os.write(request.body);
            os.close();
        }
        httpsURLConnection.connect();
        return httpsURLConnection;
    }

    @Override
    public void run(){
        try {
            long startTime = System.nanoTime();
            HttpURLConnection urlConnection = openConnection();
            long endTime = System.nanoTime();
            readResponse(urlConnection, startTime, endTime);
        } catch (IOException e) {
            request.sendResponse(null, e);
            e.printStackTrace();
        }
    }
}
