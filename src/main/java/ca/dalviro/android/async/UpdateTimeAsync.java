package ca.dalviro.android.async;

import android.os.AsyncTask;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records now (device time, the format the reader's history uses) as the last reading date of the
 * given book, for the book and for the user's account book.
 */
public class UpdateTimeAsync extends AsyncTask<Integer, Void, Void> {

    @Override
    protected Void doInBackground(Integer... booksIds) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        String now = formatter.format(new Date());
        int userId = CSA.getInstance().mSessionManager.getUserId();
        for (Integer booksId : booksIds) {
            DatabaseHelper.getInstance(CSA.getInstance()).updateBooksLastHistoryActivityDate(booksId, userId, now);
            DatabaseHelper.getInstance(CSA.getInstance()).updateAccountBooksHistoryActivityDate(booksId, userId, now);
        }
        return null;
    }
}
