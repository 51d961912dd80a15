/*
 * Application that, on start, sets up logging, crash reporting, the social SDK and (in debuggable
 * builds) Stetho. It then opens the local database and builds the Retrofit API client, whose
 * requests carry the current session's token and language. It publishes itself through a static
 * instance so other code reaches mApiClient, mSessionManager and the in-memory book state
 * (featured book, book list, popup model). getInstance returns the live application only once
 * onCreate has run, since the field starts as a plainly constructed object.
 */
package ca.dalviro.android;

import android.app.Application;
import android.content.Context;

import ca.dalviro.android.api.APIClient;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.PopupWindowModel;
import ca.dalviro.android.utils.SessionManager;
import ca.dalviro.android.utils.service.SyncPref;
import ca.dalviro.android.utils.Utils;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class CSA extends Application {

    private static CSA sInstance = new CSA();
    private Books featuredBook;
    private List<Books> list = new ArrayList<>();
    private PopupWindowModel popupWindowModel;

    public APIClient mApiClient;
    public SessionManager mSessionManager;

    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);
        Fabric.with(this, new Crashlytics());
        Timber.plant(new Timber.DebugTree());
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        if (Utils.isDebuggable(this)) {
            stethoInit(this);
        }

        // Set before the database is opened and before the client is built, since the interceptor
        // and other callers reach the app through getInstance.
        sInstance = this;
        createAndOpenDB();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        // Headers are read on each request, not when the client is built, so a new
                        // token or language applies to the next call; this is also why
                        // mSessionManager can be assigned further down.
                        Request.Builder requestBuilder = original.newBuilder()
                                .header("Authorization", "Bearer " + CSA.getInstance().mSessionManager.getAccessToken())
                                .header("Content-Type", "application/json")
                                .header("Accept-Language", CSA.getInstance().mSessionManager.getLanguage())
                                .method(original.method(), original.body());
                        return chain.proceed(requestBuilder.build());
                    }
                })
                .addNetworkInterceptor(new StethoInterceptor())
                .build();

        // Dates in JSON are parsed and written with a numeric RFC 822 zone offset, such as +0000,
        // after the seconds.
        Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

        mApiClient = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .client(okHttpClient)
                .baseUrl(getApiBaseUrl())
                .build()
                .create(APIClient.class);

        mSessionManager = new SessionManager(getApplicationContext());

        SyncPref.INSTANCE.init(getApplicationContext());
    }

    private void createAndOpenDB() {
        // A failed create stops the start; the app cannot run without its database.
        try {
            DatabaseHelper.getInstance(this).create();

        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        DatabaseHelper.getInstance(this).open();
    }

    /**
     * The book server's API address; the system property lets a run point the app at another
     * server.
     */
    public static String getApiBaseUrl() {
        return System.getProperty("ca.dalviro.android.apiBaseUrl", "https://api.example/api/");
    }

    public static CSA getInstance() {
        return sInstance;
    }

    private void stethoInit(Context context) {
        Stetho.InitializerBuilder builder = Stetho.newInitializerBuilder(context);
        builder.enableWebKitInspector(Stetho.defaultInspectorModulesProvider(context));
        builder.enableDumpapp(Stetho.defaultDumperPluginsProvider(context));
        Stetho.initialize(builder.build());
    }


    public void setFeaturedBook(Books featuredBook) {
        this.featuredBook = featuredBook;
    }
    public Books getFeaturedBook() {
        return featuredBook;
    }

    public List<Books> getList() {
        return list;
    }
    /**
     * Copies the given items into the existing list rather than swapping the reference, so lists
     * obtained earlier from getList see the new contents.
     */
    public void setList(List<Books> list) {
        this.list.clear();
        this.list.addAll(list);
    }

    public void setPopupWindowModel(PopupWindowModel popupWindowModel) {
        this.popupWindowModel = popupWindowModel;
    }

    public PopupWindowModel getPopupWindowModel() {
        return popupWindowModel;
    }
}
