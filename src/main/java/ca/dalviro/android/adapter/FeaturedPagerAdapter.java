/*
 * Drives a view pager of featured books whose page count is the size of a list filled once, when
 * the adapter is built. With a connection, it reads a totalCount from one request, fetches the
 * books sorted by name and converts them, then appends them on the main thread. Without one, it
 * pairs image files in the app's featured folder with offline database rows. The network
 * subscription goes into the caller's CompositeDisposable, so the caller controls when it is
 * disposed.
 */
package ca.dalviro.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ca.dalviro.android.CSA;
import ca.dalviro.android.data.CheckInternetConnection;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.fragment.AvailableBooksFragment;
import ca.dalviro.android.fragment.FeaturedBooks;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.utils.Utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class FeaturedPagerAdapter extends FragmentStatePagerAdapter {

    private Context mContext;
    private CompositeDisposable compositeDisposable;
    private List<Books> featuredBooks = new ArrayList<>();

    public FeaturedPagerAdapter(FragmentManager fm, Context context, CompositeDisposable compositeDisposable) {
        super(fm);
        this.mContext = context;
        this.compositeDisposable = compositeDisposable;
        // Loading starts in the constructor, so getCount is 0 until the list fills and
        // notifyDataSetChanged redraws the pager.
        if (CheckInternetConnection.isConnectedToInternet(mContext.getApplicationContext())) {
            getBooks();
        } else {
            loadImagesOffline();
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Each page gets only its index under current_page, not the book itself.
        FeaturedBooks page = new FeaturedBooks();
        Bundle bundle = new Bundle();
        bundle.putInt("current_page", position);

        page.setArguments(bundle);
        return page;
    }

    @Override
    public int getCount() {
        return featuredBooks.size();
    }

    private void getBooks() {

        compositeDisposable.add(CSA.getInstance().mApiClient.getBooksSingle()
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Single<JsonObject>>() {
                    @Override
                    public Single<JsonObject> apply(JsonObject jsonObject) throws Exception {

                        // The first response is used only for totalCount, which is passed to the
                        // sorted request along with the name field and ascending order.
                        int totalBooks = jsonObject.get("totalCount").getAsInt();

                        return CSA.getInstance().mApiClient.sortAvailableBooksSingle(totalBooks, "name", "ascending");
                    }
                })
                .flatMap(new Function<JsonObject, Single<List<Books>>>() {
                             @Override
                             public Single<List<Books>> apply(JsonObject resultObject) throws Exception {
                                 // A null result throws with the exact message that the retry test
                                 // matches, so it is retried; a missing books array throws a
                                 // different message and goes straight to onError.
                                 JsonObject result = Utils.checkForErrors(resultObject);
                                 if (result == null) {
                                     throw new IllegalStateException("Response body is null");
                                 }
                                 JsonArray booksArray = result.getAsJsonArray("books");
                                 if (booksArray == null) {
                                     throw new IllegalStateException("Book list is empty");
                                 }

                                 return AvailableBooksFragment.getDownloadedList(booksArray);
                             }
                         }
                )
                .retry(new BiPredicate<Integer, Throwable>() {
                    @Override
                    public boolean test(@NonNull Integer retryCount, @NonNull Throwable throwable) throws Exception {
                        // A timeout or the "Response body is null" case is retried while
                        // retryCount is below RETRY_COUNT.
                        return (throwable instanceof SocketTimeoutException || "Response body is null".equals(throwable.getMessage())) && retryCount < AvailableBooksFragment.RETRY_COUNT;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                    @Override
                    public void onSuccess(List<Books> books) {

                        // Books are appended to any earlier entries; an empty result still
                        // triggers a notify.
                        if (books.size() > 0) {
                            for (Books book : books) {
                                featuredBooks.add(book);
                            }
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged, which leaves the pager with no pages.
                        Timber.e(e);
                    }
                }));
    }

    private void loadImagesOffline() {
        // If this folder under the app's external files directory is not a directory, nothing is
        // added and the pager stays empty.
        File mediaStorage = new File(mContext.getApplicationContext().getExternalFilesDir(null) + File.separator +
                "CSA" +
                File.separator +
                "featured");

        if (mediaStorage.isDirectory()) {
            List<Books> descriptionList = DatabaseHelper.getInstance(mContext.getApplicationContext()).getFeaturedBookOffline();

            // The download service names each file after its database row (000.png is row 0), so
            // a file is paired with the row its name gives, and a file with no such row is left
            // out, as FeaturedBooks does.
            File[] files = mediaStorage.listFiles();

            if (files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    // For 003.png the text before the first dot is 003, giving row 3, which is
                    // kept only if at least four offline rows exist; a prefix that is not a number
                    // throws NumberFormatException. Pages follow the order of listFiles, which
                    // File does not guarantee.
                    int row = Integer.parseInt(files[i].getName().split("\\.")[0]);
                    if (row >= descriptionList.size()) {
                        continue;
                    }
                    Books book = new Books();

                    book.setFilePathOfflineMode(files[i].getAbsolutePath());
                    book.setTitle(descriptionList.get(row).getTitle());
                    book.setDescriptionBook(descriptionList.get(row).getDescriptionBook());
                    featuredBooks.add(book);
                    notifyDataSetChanged();
                }
            }
        }
    }
}
