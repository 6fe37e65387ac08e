/*
 * Each build call assembles a new Retrofit over one shared OkHttpClient, with Gson parsing bodies
 * and callbacks posted to the main looper. The base URL is read from the system properties at
 * build time, so changing the property affects only later builds.
 */
package api;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the shop's REST API. The base URL is the setting
 * {@value #BASE_URL_PROPERTY} (a JVM system property), the shop's own host by default.
 */
public class ApiClientBuilder {
    public static final String BASE_URL_PROPERTY = "shop.api.baseUrl";
    private static final String DEFAULT_BASE_URL = "https://www.shop.example/";
    /**
     * Every Retrofit built here shares this client, so its connection and thread pools are shared
     * too.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    public Retrofit build() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL))
                .client(HTTP_CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                // The callbacks touch the views, so they run on the main thread.
                .callbackExecutor(mainThread::post)
                .build();
    }
}
