/*
 * Builds one Retrofit service on top of one OkHttp client, both reached through getInstance. Every
 * request passes through an interceptor that reads the token and language from the session at the
 * moment it is sent, so a later sign-in takes effect without building a new client. Gson maps
 * request bodies and replies to and from JSON.
 */
package ca.dalviro.android.rest;

import ca.dalviro.android.CSA;
import ca.dalviro.android.model.ConfirmDownloadResponse;
import ca.dalviro.android.model.SyncDictionary;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;

import io.reactivex.Single;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Client for the book download, book content and sync calls. It uses the API base URL of CSA and
 * sends the same Authorization and Accept-Language headers as CSA's client.
 */
public class RestClient {

    /**
     * Made lazily on the first getInstance call and never replaced afterwards.
     */
    private static RestClient sInstance;

    public final Api service;

    /** The HTTP client with the session's headers, which LoginRestClient shares. */
    public final OkHttpClient client;

    /**
     * Book server calls. A first download sends the platform argument; a new version is fetched
     * without it.
     */
    public interface Api {

        @Streaming
        @GET("/api/ePub/downloadBook")
        Call<ResponseBody> downloadBook(@Query("productId") int productId, @Query("platform") String platform);

        @Streaming
        @GET("/api/ePub/downloadBook")
        Call<ResponseBody> downloadBook(@Query("productId") int productId);

        /**
         * Both overloads hit the same path; the shorter one sends no platform parameter at all.
         */
        @GET("/api/ePub/downloadBookContentAndUserData")
        Call<JsonObject> downloadBookContentAndUserData(@Query("accountApplicationId") int accountApplicationId, @Query("productId") int productId,
                                                        @Query("timestamp") String timestamp, @Query("userData") boolean userData, @Query("platform") String platform);

        @GET("/api/ePub/downloadBookContentAndUserData")
        Call<JsonObject> downloadBookContentAndUserData(@Query("accountApplicationId") int accountApplicationId, @Query("productId") int productId,
                                                        @Query("timestamp") String timestamp, @Query("userData") boolean userData);

        @FormUrlEncoded
        @POST("/api/ePub/confirmDownload")
        Single<ConfirmDownloadResponse> confirmDownloadSuccess(@Field("ProductId") int productId, @Field("Success") boolean success);

        /**
         * Gson writes the SyncDictionary as the JSON body; the reply comes back as a raw
         * JsonObject for the caller to read.
         */
        @POST("/api/synchronization/syncApp")
        Single<JsonObject> syncApp(@Body SyncDictionary syncDictionary);
    }

    private RestClient() {
        client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        // header() replaces any value of the same name already on the request, and
                        // method and body are copied over so the call itself is unchanged.
                        Request request = original.newBuilder()
                                .header("Authorization", "Bearer " + CSA.getInstance().mSessionManager.getAccessToken())
                                .header("Content-Type", "application/json")
                                .header("Accept-Language", CSA.getInstance().mSessionManager.getLanguage())
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();

        // setDateFormat only applies to Date fields; createAsync makes each Single run its call
        // asynchronously on OkHttp's threads.
        service = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .client(client)
                .baseUrl(CSA.getApiBaseUrl())
                .build()
                .create(Api.class);
    }

    /**
     * Synchronized, so concurrent first calls build only one instance; the base URL is read when
     * that instance is built, so a later change to it is not seen.
     */
    public static synchronized RestClient getInstance() {
        if (sInstance == null) {
            sInstance = new RestClient();
        }
        return sInstance;
    }
}
