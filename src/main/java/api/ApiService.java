/*
 * Declares the Retrofit endpoints the app calls. Some are unauthenticated site reads: status,
 * config, login content, account settings, and blocked or disabled user info. Then there is a
 * token request, and per-user calls that carry the Authorization header. Each method returns an
 * unexecuted Call that the caller runs with execute or enqueue, and Retrofit URL-encodes the site
 * and user values into the path.
 */
package api;

import com.google.gson.JsonObject;

import java.util.Map;

import model.AccountSettings;
import model.AppSettings;
import model.AuthResponse;
import model.AccountStatus;
import model.BlackStatus;
import model.BlockedUserInfo;
import model.LoginContent;
import model.ProfileResponse;
import model.SliderResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The shop's REST API. site is the shop's site id, user the CNPJ/CPF without separators, auth
 * "Bearer " and the access token.
 */
public interface ApiService {
    @GET("api/{site}/status")
    Call<BlackStatus> getStatus(@Path("site") String site);

    @GET("api/{site}/config")
    Call<AppSettings> getConfig(@Path("site") String site);

    @GET("api/{site}/login-content")
    Call<LoginContent> getLoginContent(@Path("site") String site);

    /**
     * This is the only endpoint without a site path. Its five fields are sent form-encoded rather
     * than as JSON, each becoming a key=value pair in the body.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Call<AuthResponse> getToken(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                @Field("grant_type") String grantType, @Field("username") String username,
                                @Field("password") String password);

    /**
     * The Gson converter writes the device map as a JSON object with one string member per entry.
     */
    @PUT("api/{site}/users/{user}/device")
    Call<Void> updateDevice(@Header("Authorization") String auth, @Path("site") String site,
                            @Path("user") String user, @Body Map<String, String> device);

    /**
     * The token goes as a query parameter while the map goes as the JSON body, and both are sent
     * in the same request.
     */
    @PUT("api/{site}/users/{user}/fcm")
    Call<Void> updateFcmToken(@Header("Authorization") String auth, @Path("site") String site,
                              @Path("user") String user, @Query("token") String token,
                              @Body Map<String, String> body);

    /**
     * Reading and accepting the terms use the same path and differ only by HTTP method. Both reply
     * with a ProfileResponse.
     */
    @GET("api/{site}/users/{user}/terms")
    Call<ProfileResponse> getTermsStatus(@Header("Authorization") String auth, @Path("site") String site,
                                         @Path("user") String user);

    @POST("api/{site}/users/{user}/terms")
    Call<ProfileResponse> acceptTerms(@Header("Authorization") String auth, @Path("site") String site,
                                      @Path("user") String user);

    @GET("api/{site}/users/{user}/status")
    Call<AccountStatus> getAccountStatus(@Header("Authorization") String auth, @Path("site") String site,
                                         @Path("user") String user);

    @GET("api/{site}/users/{user}/auth-status")
    Call<AccountStatus> getAuthStatus(@Header("Authorization") String auth, @Path("site") String site,
                                      @Path("user") String user);

    @GET("api/{site}/blocked-user")
    Call<BlockedUserInfo> getBlockedUserInfo(@Path("site") String site);

    @GET("api/{site}/disabled-user")
    Call<BlockedUserInfo> getDisabledUserInfo(@Path("site") String site);

    @GET("api/{site}/account-settings")
    Call<AccountSettings> getAccountSettings(@Path("site") String site);

    /**
     * The sliders are read with GET and written back with POST on the same path. saveSliders sends
     * a raw JsonObject, so its shape is set by the caller rather than by a model class.
     */
    @GET("api/{site}/users/{user}/sliders")
    Call<SliderResponse> getSlider(@Header("Authorization") String auth, @Path("site") String site,
                                   @Path("user") String user);

    @POST("api/{site}/users/{user}/sliders")
    Call<SliderResponse> saveSliders(@Header("Authorization") String auth, @Path("site") String site,
                                     @Path("user") String user, @Body JsonObject sliders);
}
