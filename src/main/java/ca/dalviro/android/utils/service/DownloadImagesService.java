package ca.dalviro.android.utils.service;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

/**
 * Saves the images of the "downloadUrls" extra into getExternalFilesDir(null)/CSA/&lt;type&gt;/, type
 * being the "type" extra ("featured" here). The screens read that folder when offline and pair
 * file i with saved row i, so each file is named after its place in the list (000.png, 001.jpg,
 * ...), which also keeps the folder's name order equal to the list order.
 */
public class DownloadImagesService extends IntentService {

    public DownloadImagesService() {
        super("DownloadImagesService");
    }

    protected DownloadImagesService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        ArrayList<String> downloadUrls = intent.getStringArrayListExtra("downloadUrls");
        String type = intent.getStringExtra("type");
        if (downloadUrls == null || type == null) {
            return;
        }
        File folder = new File(getExternalFilesDir(null) + File.separator + "CSA" + File.separator + type);
        folder.mkdirs();

        for (int i = 0; i < downloadUrls.size(); i++) {
            String url = downloadUrls.get(i);
            String extension = "";
            int dot = url.lastIndexOf('.');
            if (dot > url.lastIndexOf('/')) {
                extension = url.substring(dot);
            }
            File file = new File(folder, String.format(Locale.US, "%03d", i) + extension);
            try {
                download(url, file);
            } catch (IOException e) {
                Timber.e(e, "Image not saved: %s", url);
            }
        }
    }

    private void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
        }
    }
}
