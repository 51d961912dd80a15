package ca.dalviro.android.download;

import com.google.gson.JsonObject;

/**
 * Holds the content result of the running download between the request thread that receives it
 * and the file thread that may finish later.
 */
public class DownloadBookSyncManager {

    private static final DownloadBookSyncManager instance = new DownloadBookSyncManager();

    private JsonObject result;

    private DownloadBookSyncManager() {
    }

    public static DownloadBookSyncManager getInstance() {
        return instance;
    }

    public synchronized void setDownloadContentFinished(JsonObject result) {
        this.result = result;
    }

    public synchronized JsonObject getResult() {
        return result;
    }

    public synchronized void clearResult() {
        result = null;
    }
}
