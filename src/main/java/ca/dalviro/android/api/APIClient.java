/*
 * Declares the Retrofit endpoints the app calls: book lists, password change and reset, code
 * redemption, adding a book to the user's books, sorted or searched book pages, and the initial
 * content download. Methods that return Call are run by the caller. Methods that return Single are
 * RxJava streams that emit one parsed body or an error.
 */
package ca.dalviro.android.api;

import ca.dalviro.android.model.RedeemCodeResponse;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface APIClient {

    @GET("/api/ePub/Books")
    Call<JsonObject> getBooks();

    @GET("/api/ePub/Books")
    Single<JsonObject> getBooksSingle();


    @FormUrlEncoded
    @POST("/api/Account/ChangePassword")
    Call<JsonObject> changePassword(@Field("OldPassword") String oldPassword, @Field("NewPassword") String newPassword, @Field("ConfirmPassword") String confirmPassword);

    @FormUrlEncoded
    @POST("/api/Account/ForgotPassword")
    Call<JsonObject> resetPassword(@Field("Email") String email);

    @FormUrlEncoded
    @POST("/api/codes/codeRedeemApp16")
    Single<RedeemCodeResponse> redeemCode(@Field("Code") String code, @Field("ProductId") Integer productId, @Field("AccountCodeId") Integer accountCodeId);

    @FormUrlEncoded
    @POST("/api/ePub/addToMyBooks")
    Call<JsonObject> addToMyBooks(@Field("ProductId") int bookId, @Field("AccountApplicationId") int accountApplicationId);

    /**
     * The four booksApps methods share one path, and each sends only the query parameters it
     * declares, so the server sees a different mix of pageSize, sortBy, sortOrder, categoryID and
     * search for each.
     */
    @GET("/api/ePub/booksApps")
    Single<JsonObject> sortAvailableBooksSingle(@Query("pageSize") int size, @Query("sortBy") String sortBy, @Query("sortOrder") String sortOrder);

    @GET("/api/ePub/booksApps")
    Single<JsonObject> sortBooksInCategorySingle(@Query("sortBy") String sortBy, @Query("sortOrder") String sortOrder, @Query("categoryID") int categoryID);

    @GET("/api/ePub/booksApps")
    Single<JsonObject> searchedResultSingle(@Query("pageSize") int size, @Query("search") String searchKey);

    @GET("/api/ePub/booksApps")
    Single<JsonObject> searchedResultSizeSingle(@Query("search") String searchKey);

    /**
     * The applicationType value is fixed inside the path string, so every call sends that same
     * value.
     */
    @GET("/api/synchronization/downloadInitialContent?applicationType=DESKTOP_MACOSX")
    Single<JsonObject> downloadInitialContentSingle();
}
