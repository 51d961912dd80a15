package ca.dalviro.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Utils {

    /**
     * True when a service of the given class is running in this app.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True in a debuggable build, the only one that starts the inspector and allows WebView
     * debugging.
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The plain text of an HTML fragment; "" for null.
     */
    public static String stripHtml(String html) {
        if (html == null) {
            return "";
        }
        return Html.fromHtml(html).toString();
    }

    /**
     * Returns the "Result" object of a server response when its Errors.ErrorsNumber is 0, else
     * null.
     */
    public static JsonObject checkForErrors(JsonObject response) {
        if (response == null) {
            return null;
        }
        JsonElement errors = response.get("Errors");
        if (errors == null || !errors.isJsonObject()) {
            return null;
        }
        JsonElement errorsNumber = errors.getAsJsonObject().get("ErrorsNumber");
        if (errorsNumber == null || errorsNumber.isJsonNull() || errorsNumber.getAsInt() != 0) {
            return null;
        }
        JsonElement result = response.get("Result");
        if (result == null || !result.isJsonObject()) {
            return null;
        }
        return result.getAsJsonObject();
    }
}
