/*
 * Copies the help HTML from the app assets into a CSA folder on external storage, then hands that
 * copy to a viewer through a FileProvider content URI. The copy and the launch both run in a
 * single call on the caller's thread. If the copy fails, a toast is shown and the method stops
 * before any viewer is started. If the copy succeeds but no app can display HTML, a different
 * toast is shown instead.
 */
package ca.dalviro.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import ca.dalviro.android.CSA;
import ca.dalviro.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Shows the help document: it is copied from the assets to the device storage (the caller has
 * checked the storage permission) and opened in an app that can view it.
 */
public class HelpScreen {

    public HelpScreen() {
    }

    public void copyReadAssets(Activity activity) {
        // The French help goes with the French interface.
        String assetName = CSA.getInstance().mSessionManager.getLanguage().equals("fr") ? "help_fr.html" : "help.html";
        File folder = new File(Environment.getExternalStorageDirectory(), "CSA");
        File file = new File(folder, assetName);

        InputStream in = null;
        OutputStream out = null;
        try {
            // mkdirs returns false when the folder already exists, and that result is ignored
            // here. If the folder cannot be made, the failure shows up as the IOException from
            // FileOutputStream below.
            folder.mkdirs();
            in = activity.getAssets().open(assetName);
            // FileOutputStream truncates an existing file, so each call replaces the earlier copy
            // with the current asset.
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of stream. Writing only the count actually read keeps the
            // last, partial chunk from being padded with stale buffer bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Timber.e(e);
            Toast.makeText(activity, activity.getResources().getString(R.string.please_try), Toast.LENGTH_LONG).show();
            // The finally block still runs before this return takes effect, so both streams get
            // closed on the error path too.
            return;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        // The authority must match the FileProvider declared for packageName + ".fileprovider".
        // getUriForFile throws IllegalArgumentException for a file outside that provider's
        // configured paths.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "text/html");
        // Without this flag, the receiving app cannot open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles ACTION_VIEW for text/html.
            Toast.makeText(activity, activity.getResources().getString(R.string.help_no_viewer), Toast.LENGTH_LONG).show();
        }
    }
}
