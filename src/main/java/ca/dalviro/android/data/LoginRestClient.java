package ca.dalviro.android.data;

import ca.dalviro.android.CSA;
import ca.dalviro.android.rest.RestClient;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Client for the account calls made before a session exists (register and log in). Both answer
 * with Errors.Messages and, on success, Result.access_token and Result.userId. It uses the API
 * base URL of CSA and RestClient's HTTP client, with the same headers as CSA's client.
 */
public class LoginRestClient {

    private static LoginRestClient sInstance;

    public final Api service;

    public interface Api {

        @FormUrlEncoded
        @POST("/api/Account/Register")
        Call<JsonObject> registerUser(@Field("Email") String email, @Field("Password") String password, @Field("ConfirmPassword") String confirmPassword,
                                      @Field("FirstName") String firstName, @Field("LastName") String lastName);

        @FormUrlEncoded
        @POST("/api/Account/Login")
        Call<JsonObject> login(@Field("Email") String email, @Field("Password") String password);
    }

    private LoginRestClient() {
        service = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(RestClient.getInstance().client)
                .baseUrl(CSA.getApiBaseUrl())
                .build()
                .create(Api.class);
    }

    public static synchronized LoginRestClient getInstance() {
        if (sInstance == null) {
            sInstance = new LoginRestClient();
        }
        return sInstance;
    }
}
