/*
 * Runs BooksOperations.deleteBook on the io scheduler and reports completion to a
 * DeleteFromAppListener callback on the main thread.
 */
package ca.dalviro.android.utils.callbacks;

import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.utils.interfaces.DeleteFromAppListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Deletes a book from the device in the background and tells the callback on the main thread.
 */
public class DeleteBookController {

    public void deleteBook(final DeleteFromAppListener.DataCallback callback, String title, Integer accountId) {
        // The Disposable returned by subscribeWith is not kept, so once started, the delete runs
        // to its end.
        BooksOperations.deleteBook(title, accountId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        // Runs on the main thread because of observeOn, so the callback can update
                        // views.
                        callback.onDeleteBookSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error, only a log entry is written; the callback receives no call.
                        Timber.e(e);
                    }
                });
    }
}
