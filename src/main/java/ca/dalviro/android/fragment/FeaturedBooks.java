/*
 * Shows one featured book per pager page, chosen by the page index passed in the fragment's
 * arguments. Online, it fetches the total book count, asks for that many books sorted by name
 * ascending, converts the response through AvailableBooksFragment.getDownloadedList and shows the
 * book at currentPage. If the session manager has no downloaded-images flag and WiFi is on, it
 * also saves the books' text to the database and starts DownloadImagesService for their covers.
 * Offline, getFeaturedBooksOffline rebuilds the page from those saved images and rows. Each view
 * creation gets its own disposable, which onDestroyView clears.
 */
package ca.dalviro.android.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;
import ca.dalviro.android.data.CheckInternetConnection;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.utils.Utils;
import ca.dalviro.android.utils.service.DownloadImagesService;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class FeaturedBooks extends Fragment {

    /**
     * Index of this page's book, read from the "current_page" argument and defaulting to 0; used
     * in both the online list and the offline list.
     */
    private int currentPage;
    /**
     * Recreated in every onCreateView and cleared in onDestroyView, so a request started for one
     * view never delivers into a later one.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * True while this page's view exists. The success callback changes views only while it is
     * true.
     */
    private boolean isActivityActive;
    private ImageView bookCover;
    private TextView bookTitle;
    private TextView bookDescription;
    /**
     * Filled only by the offline path; the online path works from the list handed to onSuccess.
     */
    private List<Books> featuredBooks = new ArrayList<>();
    /**
     * Set on a cover tap and sent to BooksActivity as the "featured_book" extra.
     */
    private boolean bookClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // The fragment must be created with an arguments bundle; getInt on it falls back to page 0
        // when the key is absent.
        currentPage = b.getInt("current_page", 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(compositeDisposable != null) {
            // Disposing the pending request here stops onSuccess and onError from touching views
            // that no longer exist.
            compositeDisposable.clear();
        }
        isActivityActive = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.featured_books_fragment, container, false);
        compositeDisposable = new CompositeDisposable();
        isActivityActive = true;
        bookCover = (ImageView) view.findViewById(R.id.book_cover);
        bookTitle = (TextView) view.findViewById(R.id.book_title);
        bookDescription = (TextView) view.findViewById(R.id.book_description);
        // Connectivity is checked once per view creation; the choice between network and local
        // files is not revisited later.
        if(CheckInternetConnection.isConnectedToInternet(getActivity().getApplicationContext())) {
            // The whole chain runs on the io scheduler. Its retry resubscribes from the first
            // request, both calls included, only for a SocketTimeoutException or the "Response
            // body is null" error, and only while retryCount is below
            // AvailableBooksFragment.RETRY_COUNT.
            compositeDisposable.add(CSA.getInstance().mApiClient.getBooksSingle()
                    .subscribeOn(Schedulers.io())
                    .flatMap(new Function<JsonObject, Single<JsonObject>>() {
                        @Override
                        public Single<JsonObject> apply(JsonObject jsonObject) throws Exception {
                            // The first response is used only for its total, so the second request
                            // can fetch every book at once: a totalCount of 42 becomes
                            // sortAvailableBooksSingle(42, "name", "Ascending").
                            int count = jsonObject.get("totalCount").getAsInt();
                            return CSA.getInstance().mApiClient.sortAvailableBooksSingle(count, "name", "Ascending");
                        }
                    }).flatMap(new Function<JsonObject, Single<List<Books>>>() {
                        @Override
                        public Single<List<Books>> apply(@io.reactivex.annotations.NonNull JsonObject jsonObject) throws Exception {
                            JsonObject result = Utils.checkForErrors(jsonObject);
                            // The message thrown here must stay identical to the string the retry
                            // predicate compares against, or null bodies stop being retried.
                            if (result == null) {
                                throw new IllegalStateException("Response body is null");
                            }
                            JsonArray books = result.getAsJsonArray("books");
                            // This error's message is not matched by the retry predicate, so a
                            // response without a "books" array goes straight to onError.
                            if (books == null) {
                                throw new IllegalStateException("Book list is empty");
                            }
                            return AvailableBooksFragment.getDownloadedList(books);
                        }
                    })
                    .retry((retryCount, throwable) -> (throwable instanceof SocketTimeoutException || "Response body is null".equals(throwable.getMessage())) && retryCount < AvailableBooksFragment.RETRY_COUNT)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                        @Override
                        public void onSuccess(List<Books> list) {
                            // An empty list leaves the inflated views blank and skips the download
                            // step.
                            if (list.size() > 0) {
                                if(isActivityActive) {
                                    setupFeatureBook(list.get(currentPage));
                                    // The save and download run only when the flag says covers are
                                    // not yet downloaded and the device is on WiFi; otherwise this
                                    // branch does nothing.
                                    if(!CSA.getInstance().mSessionManager.areFeaturedImagesDownloaded()) {
                                        if(HomeActivity.checkForWiFi(CSA.getInstance())) {
                                            ArrayList<String> downloadImageUrls = new ArrayList<>();
                                            for(Books featuredBook : list) {
                                                String downloadUrl = featuredBook.getCover();
                                                // A value containing a quote is taken to be wrapped
                                                // in quotes at both ends: the 7-character "x.png"
                                                // with quotes becomes x.png through substring(1, 6).
                                                if(downloadUrl.contains("\"")) {
                                                    downloadUrl = downloadUrl.substring(1, downloadUrl.length() - 1);
                                                }
                                                downloadImageUrls.add(downloadUrl);
                                                // One row is saved per book in list order, which is
                                                // the row numbering the offline path reads back from
                                                // the image file names.
                                                DatabaseHelper.getInstance(CSA.getInstance()).saveFeaturedBooksForOfflineMode(featuredBook.getTitle(), featuredBook.getDescriptionBook());
                                            }
                                            Intent downloadService = new Intent(CSA.getInstance(), DownloadImagesService.class);
                                            Bundle b = new Bundle();
                                            b.putStringArrayList("downloadUrls", downloadImageUrls);
                                            b.putString("type", "featured");
                                            downloadService.putExtras(b);
                                            getActivity().startService(downloadService);
                                            // The flag is set as soon as the service is started,
                                            // before any image has arrived, so later page
                                            // creations skip this whole step.
                                            CSA.getInstance().mSessionManager.FeaturedImagesDownloaded(true);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors are only logged; the page keeps its empty views and no
                            // offline fallback is tried.
                            Timber.e(e);
                        }
                    }));
        } else {
            getFeaturedBooksOffline();
        }
        return view;
    }

    public void getFeaturedBooksOffline() {
        // Images are read from CSA/featured under the app's external files directory.
        File featuredBooksPath =  new File(getActivity().getApplicationContext().getExternalFilesDir(null) + File.separator + "CSA" + File.separator + "featured");
        // Without that directory nothing is shown, but the cover still gets the no-internet click
        // handler below.
        if(featuredBooksPath.isDirectory()) {
            File[] featuredBookImages = featuredBooksPath.listFiles();
            // listFiles has no set order, so the files are taken in name order.
            Arrays.sort(featuredBookImages);
            List<Books> featuredBooksInfo = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getFeaturedBookOffline();
            // The download service names each image after its saved database row (000.png is row
            // 0), so a file takes the title and description of the row its name gives. A file
            // with no such row is left out.
            for(int i = 0; i < featuredBookImages.length; i++) {
                // The part of the name before the first dot is parsed as the row: "003.png" gives
                // 3. A name without a leading number throws NumberFormatException.
                int row = Integer.parseInt(featuredBookImages[i].getName().split("\\.")[0]);
                if (row >= featuredBooksInfo.size()) {
                    continue;
                }
                Books book = new Books();
                book.setFilePathOfflineMode(featuredBookImages[i].getAbsolutePath());
                book.setTitle(featuredBooksInfo.get(row).getTitle());
                book.setDescriptionBook(featuredBooksInfo.get(row).getDescriptionBook());
                featuredBooks.add(book);
            }
            // currentPage picks this page's book out of the list built above. A page counted
            // online may have no entry here, and then its views stay empty.
            if (currentPage < featuredBooks.size()) {
                String fileLocation = featuredBooks.get(currentPage).getFilePathOfflineMode();
                File imageFile = new File(fileLocation);
                // decodeFile returns null for a file it cannot decode, and setImageBitmap(null)
                // then leaves the cover empty.
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                bookCover.setImageBitmap(bitmap);
                String title = featuredBooks.get(currentPage).getTitle();
                String description = featuredBooks.get(currentPage).getDescriptionBook();
                // Same quote stripping as the online path, since the saved rows hold the text as
                // it came from the server.
                if (title.contains("\"")) {
                    title = title.substring(1, title.length() - 1);
                }
                if (description.contains("\"")) {
                    description = description.substring(1, description.length() - 1);
                }
                bookTitle.setText(title);
                bookDescription.setText(description);
            }
        }
        // Offline, tapping the cover only shows the no-internet toast instead of opening
        // BooksActivity.
        bookCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fills the page from one online book: the cover loads through Glide only while the fragment
     * is attached to an activity, and title and description lose their surrounding quotes before
     * display.
     */
    public void setupFeatureBook(Books book) {
        String bookCoverUrl = book.getCover();
        String coverUrl = bookCoverUrl.contains("\"") ? bookCoverUrl.substring(1, bookCoverUrl.length() - 1) : bookCoverUrl;
        if(getActivity() != null) {
            Glide.with(getActivity()).load(coverUrl).into(bookCover);
        }
        String bookTitleText = book.getTitle();
        if(bookTitleText.contains("\"")) {
            bookTitleText = bookTitleText.substring(1, bookTitleText.length() - 1);
        }
        bookTitle.setText(bookTitleText);
        String bookDescriptionText = book.getDescriptionBook();
        if(bookDescriptionText.contains("\"")) {
            bookDescriptionText = bookDescriptionText.substring(1, bookDescriptionText.length() - 1);
        }
        bookDescription.setText(bookDescriptionText);
        // Three lines plus ScrollingMovementMethod make a long description scroll inside a fixed
        // box instead of growing the layout.
        bookDescription.setMaxLines(3);
        bookDescription.setVerticalScrollBarEnabled(true);
        bookDescription.setMovementMethod(new ScrollingMovementMethod());
        // Keep the parent from stealing drag gestures while the description overflows
        View.OnTouchListener bookDescriptionTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView tv = (TextView) v;
                // The text overflows when its full height exceeds the view: 5 lines of 40 px is
                // 200 px, more than a 120 px tall view, so drags are kept here.
                boolean hasOverFlow = tv.getLineCount() * tv.getLineHeight() > v.getHeight();
                if ((event.getAction() == MotionEvent.ACTION_MOVE) && hasOverFlow) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false lets the TextView still handle the event, which is what performs
                // the scrolling.
                return false;
            }
        };
        bookDescription.setOnTouchListener(bookDescriptionTouchListener);
        bookCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookClicked = true;
                Intent intent = new Intent(getActivity(), BooksActivity.class);
                intent.putExtra("featured_book", bookClicked);
                // The book itself travels through the CSA singleton; the intent carries only the
                // boolean flag.
                CSA.getInstance().setFeaturedBook(book);
                startActivity(intent);
            }
        });
    }
}
