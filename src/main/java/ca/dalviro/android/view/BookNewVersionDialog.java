/*
 * Shows a two-button dialog over a book that has a new version and passes one of its two argument
 * books to whichever listener is set. The positive button sends the "book" argument to the
 * download listener. The negative button sends the "new_version" argument to the read listener.
 */
package ca.dalviro.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ca.dalviro.android.R;
import ca.dalviro.android.model.Books;

/**
 * Asks what to do with a book that has a new version: download the new version (argument "book")
 * or read the old one (argument "new_version", the book it replaces). The chosen book is handed to
 * the listener of that action.
 */
public class BookNewVersionDialog extends DialogFragment {

    /**
     * Neither listener is saved with the fragment, so after the dialog is recreated both are null
     * until set again; clicks then only dismiss the dialog.
     */
    private DownloadNewVersion downloadListener;
    private ReadOldVersion readListener;

    public interface DownloadNewVersion {
        void downloadNewVersion(Books books);
    }

    public interface ReadOldVersion {
        void readOldVersion(Books books);
    }

    public void setDownloadListener(DownloadNewVersion downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setReadListener(ReadOldVersion readListener) {
        this.readListener = readListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must have been set before the dialog is shown. Both books are read once here
        // and kept by the click handlers below.
        final Books oldVersion = getArguments().getParcelable("new_version");
        final Books newVersion = getArguments().getParcelable("book");

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.new_version_title)
                .setMessage(R.string.new_version_message)
                .setPositiveButton(R.string.download_new_version, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing first closes the dialog whether or not a listener is set.
                        dialog.dismiss();
                        if (downloadListener != null) {
                            downloadListener.downloadNewVersion(newVersion);
                        }
                    }
                })
                .setNegativeButton(R.string.read_old_version, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (readListener != null) {
                            readListener.readOldVersion(oldVersion);
                        }
                    }
                })
                .create();
    }
}
