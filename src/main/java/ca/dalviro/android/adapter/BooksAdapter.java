/*
 * Shows a list of books as cards in one of two layouts and turns each card's action button into
 * the next step for that book. onBindViewHolder sets the button's label, colors and size text
 * through a chain of independent checks in which a later match overwrites an earlier one, and the
 * click handler then branches on that same label text. Depending on the label, a click opens a
 * redeem or renew dialog, posts an OpenBookEvent, starts a download through isOnMobilePlan,
 * addToMyBooks and downloadGivenBook, or opens BookNewVersionDialog, whose choices come back
 * through downloadNewVersion and readOldVersion. Download progress arrives through
 * onNewUpdateProgress, which stores the latest report and rebinds every row. The static
 * isBookDownloading flag is shared by all instances, and the readOldVersion and downloadNewVersion
 * fields carry a one-shot choice into the next prepareBook or downloadGivenBook call, which resets
 * them.
 */
package ca.dalviro.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;
import ca.dalviro.android.async.UpdateTimeAsync;
import ca.dalviro.android.data.StringPreference;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.DownloadBookManager;
import ca.dalviro.android.download.SetUpEvent;
import ca.dalviro.android.fragment.AvailableBooksFragment;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.Download;
import ca.dalviro.android.model.OpenBookEvent;
import ca.dalviro.android.model.RedeemBookParcelable;
import ca.dalviro.android.model.RefreshDataEvent;
import ca.dalviro.android.utils.AdapterUtils;
import ca.dalviro.android.utils.Utils;
import ca.dalviro.android.utils.callbacks.DeleteBookController;
import ca.dalviro.android.utils.callbacks.DownloadAlreadyDownloadedBookController;
import ca.dalviro.android.utils.interfaces.DeleteFromAppListener;
import ca.dalviro.android.utils.service.SyncHelperMethods;
import ca.dalviro.android.utils.service.SyncPref;
import ca.dalviro.android.view.BookNewVersionDialog;
import ca.dalviro.android.view.RedeemCodeDialog;

import com.bumptech.glide.Glide;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * BookNewVersionDialog is given this adapter as both its download listener and its read listener,
 * so its two choices land in downloadNewVersion and readOldVersion below. DeleteBookController is
 * handed this adapter as its callback object when readOldVersion deletes a book that has no
 * product id.
 */
public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.MyViewHolder> implements DeleteFromAppListener.DataCallback,
        BookNewVersionDialog.DownloadNewVersion, BookNewVersionDialog.ReadOldVersion {

    /**
     * Fixed at construction. A value of 0 selects the my-books layout and the first binding
     * branch, and any other value selects the featured layout and the second branch, so every row
     * of one adapter shares a single layout.
     */
    private int type;
    /**
     * Binding reads this flag, which is captured once in the constructor. The click handlers
     * instead ask the session manager at click time, so the two can disagree if the login state
     * changes while the list is shown.
     */
    private boolean isLogged = false;
    private Activity activity;
    private List<Books> booksList = new ArrayList<>();
    private boolean isInDeleteMode;
    /**
     * Static, so one flag covers every adapter instance. The download click and downloadNewVersion
     * refuse to start a second download while it is true, and showDownloadProgressOnItem reads it
     * to decide whether any row shows progress. It is cleared when addToMyBooks fails and when
     * onNewUpdateProgress reports finish value 1 or 2.
     */
    public static AtomicBoolean isBookDownloading = new AtomicBoolean(false);
    /**
     * The most recent progress report passed to onNewUpdateProgress. It stays null until the first
     * report arrives, and showDownloadProgressOnItem leaves the progress layout untouched in that
     * case.
     */
    private Download download;

    /**
     * One-shot flag set by readOldVersion. prepareBook passes it into the OpenBookEvent and then
     * resets it to false.
     */
    private boolean readOldVersion = false;
    /**
     * One-shot flag consumed by the download branch of downloadGivenBook, which passes it to
     * DownloadBookManager and resets it. It is set just before addToMyBooks, either by the callers
     * or by the mobile-network dialog's yes button.
     */
    private boolean downloadNewVersion = false;
    /**
     * Taken from the activity's own view hierarchy, not from a row, so it refers to the activity's
     * view with this id (null if none is found).
     */
    public ProgressBar progressBar;
    private BookDeleteListener bookDeleteListener;
    /**
     * The book last acted on. The renew, redeem and open clicks set it, and so does
     * readOldVersion, which then uses it for the open, the delete and the time update.
     */
    private Books selectedBook = null;

    /**
     * The list is stored by reference, not copied, so updateList, sortBooks and sortSearchedBooks
     * also reorder or replace the contents of the caller's list.
     */
    public BooksAdapter(List<Books> booksList, Activity activity, int type, boolean isLogged, BookDeleteListener bookDeleteListener) {
        this.booksList = booksList;
        this.type = type;
        this.activity = activity;
        this.isLogged = isLogged;
        // Runs findViewById on the activity, so the activity's content view must already be set
        // when the adapter is built.
        progressBar = activity.findViewById(R.id.open_progress);
        this.bookDeleteListener = bookDeleteListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (type == 0) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_books_list_fragment, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.featured_books_fragment, parent, false);
        }
        // Any id missing from the inflated layout leaves the matching holder field null, so each
        // binding branch must touch only the views its own layout has.
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The click listeners below capture this book from bind time. The renew, redeem and
        // new-version paths instead read booksList at the holder's current adapter position.
        final Books book = booksList.get(position);

        // The title color is reset on every bind so that a recycled row does not keep a color set
        // for another book.
        holder.title.setTextColor(ContextCompat.getColor(CSA.getInstance().getApplicationContext(), R.color.colorPrimary));

        String title = book.getTitle();
        // Whenever a quote appears anywhere in the title, the first and last characters are
        // dropped. For example, a title stored with a quote at each end (nine characters in all)
        // comes out as the seven characters between them.
        if(title.contains("\"")){
            title = title.substring(1, title.length()-1 );
        }

        // Titles of 60 or more characters keep their first 60 and gain "...". A 75-character title
        // shows as 63 characters, and a title of exactly 60 also gets the ellipsis because the
        // test is >= 60.
        if (title.length() >= 60) {
            holder.title.setText(title.substring(0, 60).concat("..."));
        } else {
            holder.title.setText(title);
        }

        String cover = book.getCover();
        if(cover.contains("\"")){
            cover = cover.substring(1, cover.length()-1);
        }

        // The cover URL has its quotes stripped by the same rule as the title. The image request
        // is tied to the activity rather than to the row.
        Glide.with(activity)
                .load(cover)
                .into(holder.cover);


        // Progress visibility is set before either branch, so it applies to both layouts.
        showDownloadProgressOnItem(holder, position);

        // My-books branch. The action button ends as Open, Download or Download new version, with
        // renewal shown as a badge and a secondary button.
        if (type == 0) {


            // In delete mode the action button is disabled so the only active control is the
            // delete icon. Leaving delete mode re-enables it, as does any rebind after an open
            // request disabled it.
            if (isInDeleteMode) {
                holder.takeAction.setEnabled(false);
            } else {
                holder.takeAction.setEnabled(true);
            }


            // The account id is read once per bind and captured by the delete listener below.
            final Integer accountId = CSA.getInstance().mSessionManager.getUserId();


            // The delete icon appears only for downloaded books in delete mode. INVISIBLE rather
            // than GONE keeps the row's layout the same whether the icon is shown or hidden.
            if (isInDeleteMode && book.getIsDownloaded() == 1) {
                holder.delete.setVisibility(View.VISIBLE);
            } else {
                holder.delete.setVisibility(View.INVISIBLE);
            }

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When AdapterUtils.preventMultipleClicks() returns true, the click is dropped
                    // before any database change is made.
                    if (AdapterUtils.preventMultipleClicks()) return;

                    // The listener receives the title first. The two database updates then clear
                    // the download tag and the downloaded flag for this account and book, and the
                    // in-memory book is set to 0 so the next bind shows the Download button. This
                    // handler does not itself rebind the row.
                    bookDeleteListener.onDeleteClicked(book.getTitle());

                    DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadTag(accountId, book
                            .getBooksId(), 0);
                    DatabaseHelper.getInstance(CSA.getInstance()).updateIsDownloadedForBook(accountId, book.getBooksId());
                    book.setIsDownloaded(0);
                }
            });

            // The same quote-stripping rule as for the title.
            String publisher = book.getPublisher();
            if(publisher.contains("\"")){
                publisher = publisher.substring(1, publisher.length()-1);
            }
            holder.publisher.setText(publisher);
            // The added-on label and the purchase date are joined with one space.
            holder.dateAdded.setText(activity.getResources().getString(R.string.added_on).concat(" " + book.getDatePurchased()));
            // This is the base choice: Open when the book is on the device, otherwise Download
            // with its size. The checks below may overwrite it.
            if (book.getIsDownloaded() == 1) {
                setItemWithAppropriateTag(holder, activity.getResources().getString(R.string.open_book), R.drawable.rounded_button, activity.getResources().getColor(R.color.slide_menu_background), "");
            } else {
                setItemWIthDownloadBookTag(holder, book);

            }

            // The last-read text is set to empty when there is no date, so a recycled row does not
            // keep another book's date.
            if (book.getLastHistoryActivityDate() != null && book.getLastHistoryActivityDate().length() > 0) {
                holder.lastRead.setText(activity.getResources().getString(R.string.last_read).concat(" " + book.getLastHistoryActivityDate()));
            } else {
                holder.lastRead.setText("");
            }

            // A pending new version replaces the Download label when the book is not on the
            // device.
            if (isLogged && book.hasNewVersion() && book.getIsDownloaded() == 0) {
                setItemWithAppropriateTag(holder, activity.getResources().getString(R.string.download_new_version), R.drawable.rounded_button, activity.getResources().getColor(R.color.slide_menu_background), "");
            }

            // A downloaded book keeps Open even when a newer version exists.
            if (isLogged && book.getIsDownloaded() == 1 && book.hasNewVersion()) {
                setItemWithAppropriateTag(holder, activity.getResources().getString(R.string.open_book), R.drawable.rounded_button, activity.getResources().getColor(R.color.slide_menu_background), "");
            }

            // Status codes 0 to 5 each set the badge text and background color. For any other
            // value the badge is not set here and keeps whatever a recycled row last showed.
            if (book.getStatus() == 0) {
                setItem(holder, activity.getResources().getString(R.string.new_status), R.color.slide_menu_background);
            } else if (book.getStatus() == 1) {
                setItem(holder, activity.getResources().getString(R.string.opened), R.color.slide_menu_background);
            } else if (book.getStatus() == 2) {
                setItem(holder, String.format(activity.getString(R.string.expired_adapter),
                        book.getDateExpired()), R.color.color_5);
            }else if (book.getStatus() == 3) {
                setItem(holder, activity.getResources().getString(R.string.order_by_oldest_my), R.color.colorPrimaryDark);
            } else if (book.getStatus() == 4) {
                // Status 4 shows the days-remaining text itself as the badge.
                setItem(holder, book.getDaysRemaining(), R.color.color_5);
            } else if (book.getStatus() == 5) {
                setItem(holder, activity.getResources().getString(R.string.renewed_status), R.color.redeem_code);
            }

            // The renew label overwrites the action button here. The below-30-days block that
            // follows can replace it again.
            if (isLogged && book.getRenewButtonRequired() != null &&
                    book.getRenewButtonRequired()) {
                setItemWithRenewTag(holder);

            }

            // When fewer than 30 days remain, the block reruns the Open/Download/new-version
            // choice, which overwrites any renew label set just above, and moves renewal to the
            // secondary txtRenewAccess button.
            if (isLogged && book.getDaysRemaining() != null) {
                holder.txtDaysRemaining.setText(book.getDaysRemaining());

                if (book.getBelow30Days()) {
                    holder.txtDaysRemaining.setTextColor(activity.getResources().getColor(R.color.color_5));

                    if (book.getIsDownloaded() == 1) {
                        setItemWithAppropriateTag(holder, activity.getResources().getString(R.string.open_book), R.drawable.rounded_button, activity.getResources().getColor(R.color.slide_menu_background), "");
                    } else {
                        setItemWIthDownloadBookTag(holder, book);

                    }

                    if (book.getLastHistoryActivityDate() != null && book.getLastHistoryActivityDate().length() > 0) {
                        holder.lastRead.setText(activity.getResources().getString(R.string.last_read).concat(" " + book.getLastHistoryActivityDate()));
                    } else {
                        holder.lastRead.setText("");
                    }

                    if (isLogged && book.hasNewVersion() && book.getIsDownloaded() == 0) {
                        setItemWithAppropriateTag(holder, activity.getResources().getString(R.string.download_new_version), R.drawable.rounded_button, activity.getResources().getColor(R.color.slide_menu_background), "");
                    }

                    if (isLogged && book.getIsDownloaded() == 1 && book.hasNewVersion()) {
                        setItemWithAppropriateTag(holder, activity.getResources().getString(R.string.open_book), R.drawable.rounded_button, activity.getResources().getColor(R.color.slide_menu_background), "");
                    }

                    // Shows the secondary renew button and blanks the size text, so a Download
                    // label chosen just above loses its size line.
                    setItemCodeWithRenewTag(holder);

                } else {
                    // Books with 30 or more days left hide the secondary button and draw the days
                    // text in gray.
                    holder.txtRenewAccess.setVisibility(View.GONE);
                    holder.txtDaysRemaining.setTextColor(activity.getResources().getColor(R.color.title_gray));
                }
            } else {
                // Without a login or a days value, both the days text and the secondary button are
                // cleared, so nothing carries over from a recycled row.
                holder.txtDaysRemaining.setText("");
                holder.txtRenewAccess.setVisibility(View.GONE);
            }

            // A future start date blanks the days text after every other check, so this rule wins.
            if(book.hasStartDateInTheFuture()) {
                holder.txtDaysRemaining.setText("");
            }

        }//end of type

        else {
            // An open request disabled the button; the next bind enables it again, as in type 0.
            holder.takeAction.setEnabled(true);

            // The description uses the same quote-stripping rule as the title.
            String descriptionBook = book.getDescriptionBook();
            if(descriptionBook.contains("\"")){
                descriptionBook = descriptionBook.substring(1, descriptionBook.length()-1);
            }
            holder.description.setText(descriptionBook);
            // The description is limited to three lines, and ScrollingMovementMethod lets it
            // scroll within the row.
            holder.description.setMaxLines(3);
            holder.description.setVerticalScrollBarEnabled(true);
            holder.description.setMovementMethod(new ScrollingMovementMethod());
            // Gives the description's scroll priority over the list's scroll while the text
            // overflows.
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    TextView tv = (TextView) v;
                    // Overflow is the full text height compared with the view height. For example,
                    // 5 lines of 40 px give 200 px, which is more than a 120 px view, so the text
                    // scrolls.
                    boolean hasOverflow = (tv.getLineCount() * tv.getLineHeight()) > v.getHeight();
                    // This is true only on a move with overflow, so any other event lets the
                    // parent intercept touches again. Returning false leaves the TextView's own
                    // touch handling in place.
                    v.getParent().requestDisallowInterceptTouchEvent( event.getAction() == MotionEvent.ACTION_MOVE && hasOverflow );
                    return false;
                }
            };
            holder.description.setOnTouchListener(touchListener);

            // Taken together, these four checks give every locked book Redeem and every unlocked
            // book Free, whether or not the user is logged in.
            if (!isLogged && !book.isLocked()) {
                setItemWithFreeTag(holder, book);
            }

            if (!isLogged && book.isLocked()) {
                setItemWithRedeemTag(holder);
            }

            if (isLogged && book.isLocked()) {
                setItemWithRedeemTag(holder);
            }

            if (isLogged && !book.isLocked()) {
                setItemWithFreeTag(holder, book);
            }

            // A book id of -1 marks the book as not available and overrides the Redeem or Free
            // label.
            if (book.getBooksId() == -1) {
                setItemWithAppropriateTag(holder, activity.getResources().getString(R.string.not_available), R.drawable.download_book_btn,
                        activity.getResources().getColor(R.color.colorPrimary), "");
            }

            // A logged-in user's own book that is on the device gets Open. Whether the account
            // code is present does not change the result here or in the two checks below.
            if (isLogged && book.isInMyBooks() && book.getAccountCodeId() != null && book.getIsDownloaded() == 1) {
                setItemWithAppropriateTag(holder, activity.getResources().getString(R.string.open_book), R.drawable.rounded_button, activity.getResources().getColor(R.color.slide_menu_background), "");
            }

            // A logged-in user's own book that is not yet on the device gets Download with its
            // size in megabytes.
            if (isLogged && book.isInMyBooks() && book.getAccountCodeId() != null && book.getIsDownloaded() == 0) {
                setItemWithDownloadAvailableTag(holder, book);
            }

            if (isLogged && book.isInMyBooks() && book.getAccountCodeId() == null && book.getIsDownloaded() == 0) {
                setItemWithDownloadAvailableTag(holder, book);
            }

            // A pending new version overrides the Download label when the book is not on the
            // device.
            if (isLogged && book.hasNewVersion() && book.getIsDownloaded() == 0) {
                setItemWithAppropriateTag(holder, activity.getResources().getString(R.string.download_new_version), R.drawable.rounded_button, activity.getResources().getColor(R.color.slide_menu_background), "");
            }

            // Statuses 2, 4 and 5 show the renew label and a visible badge. Status 4's badge is
            // the days text, status 2's is the expired text with its date, and status 5's badge is
            // replaced with the renewed text just below.
            if (isLogged && (book.getStatus() == 2 || book.getStatus() == 4 || book.getStatus() == 5)) {
                setItemWithRenewTag(holder);
                holder.bookStatus.setVisibility(View.VISIBLE);
                String string = "Invalid date";
                if(book.getStatus() == 2){
                    string = String.format(activity.getString(R.string.expired_adapter), book.getDateExpired());
                }
                setItem(holder, book.getStatus() == 4 ? book.getDaysRemaining() :  string, R.color.color_5);
                // The days line is cleared because the badge already carries it. The block below
                // fills it again when a days value exists.
                holder.txtDaysRemaining.setText("");

                if(book.getStatus() == 5){
                    setItem(holder, activity.getResources().getString(R.string.renewed_status), R.color.redeem_code);

                }

            } else {
                // In this layout the badge is hidden for every other status and for users who are
                // not logged in.
                holder.bookStatus.setVisibility(View.INVISIBLE);
            }

            // Unlike the my-books branch, the renew label here also requires a days value.
            if (isLogged && book.getRenewButtonRequired() != null && book.getRenewButtonRequired() &&
                    book.getDaysRemaining() != null) {
                setItemWithRenewTag(holder);
            }

            // The same below-30-days rule as in the my-books branch. The featured label chain is
            // rerun and then the secondary renew button is shown.
            if (isLogged && book.getDaysRemaining() != null) {
                holder.txtDaysRemaining.setText(book.getDaysRemaining());
                if (book.getBelow30Days()) {
                    holder.txtDaysRemaining.setTextColor(activity.getResources().getColor(R.color.color_5));

                    if (!isLogged && !book.isLocked()) {
                        setItemWithFreeTag(holder, book);
                    }

                    if (!isLogged && book.isLocked()) {
                        setItemWithRedeemTag(holder);
                    }

                    if (isLogged && book.isLocked()) {
                        setItemWithRedeemTag(holder);
                    }

                    if (isLogged && !book.isLocked()) {
                        setItemWithFreeTag(holder, book);
                    }

                    if (book.getBooksId() == -1) {
                        setItemWithAppropriateTag(holder, activity.getResources().getString(R.string.not_available), R.drawable.download_book_btn,
                                activity.getResources().getColor(R.color.colorPrimaryDark), "");
                    }

                    if (isLogged && book.isInMyBooks() && book.getAccountCodeId() != null && book.getIsDownloaded() == 1) {
                        setItemWithAppropriateTag(holder, activity.getResources().getString(R.string.open_book), R.drawable.rounded_button, activity.getResources().getColor(R.color.slide_menu_background), "");
                    }

                    if (isLogged && book.isInMyBooks() && book.getAccountCodeId() != null && book.getIsDownloaded() == 0) {
                        setItemWithDownloadAvailableTag(holder, book);
                    }

                    if (isLogged && book.isInMyBooks() && book.getAccountCodeId() == null && book.getIsDownloaded() == 0) {
                        setItemWithDownloadAvailableTag(holder, book);
                    }

                    if (isLogged && book.hasNewVersion() && book.getIsDownloaded() == 0) {
                        setItemWithAppropriateTag(holder, activity.getResources().getString(R.string.download_new_version), R.drawable.rounded_button, activity.getResources().getColor(R.color.slide_menu_background), "");
                    }

                    setItemCodeWithRenewTag(holder);

                } else {
                    holder.txtRenewAccess.setVisibility(View.GONE);
                    holder.txtDaysRemaining.setTextColor(activity.getResources().getColor(R.color.title_gray));
                }
            } else {
                holder.txtDaysRemaining.setText("");
                holder.txtRenewAccess.setVisibility(View.GONE);
            }

            // A future start date blanks the days text last, as in the first branch.
            if(book.hasStartDateInTheFuture()) {
                holder.txtDaysRemaining.setText("");
            }

        }

        // Opens a confirmation dialog. Yes cancels the download through DownloadBookManager and No
        // only closes the dialog.
        holder.cancelDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = getBuilderCancelDownload();
                builder.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadBookManager.getInstance().cancelDownload();
                    }
                });

                builder.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // A dialog must not be shown on a finishing activity, because its window can no
                // longer be attached.
                if (!activity.isFinishing()) {
                    builder.show();
                }
            }
        });




        // Works on the book at the holder's current position. A user who is not logged in is sent
        // to HomeActivity with login=redeem, and the book is posted as a sticky event so the next
        // screen can read it after the activity starts.
        holder.txtRenewAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Books clickedBook = booksList.get(holder.getAdapterPosition());

                if (!CSA.getInstance().mSessionManager.isLoggedIn()) {
                    Intent i = new Intent(activity, HomeActivity.class);
                    i.putExtra("login", "redeem");
                    EventBus.getDefault().postSticky(clickedBook);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);
                    selectedBook = book;

                } else {
                    selectedBook = book;
                    // Refreshes the downloaded flag from the database for this account before the
                    // dialog reads the book.
                    selectedBook.setIsDownloaded(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(book.getBooksId(), CSA.getInstance().mSessionManager.getUserId()));

                    Bundle bundle = new Bundle();

                    boolean isExpired;

                    // Only status 2 counts as expired for the dialog.
                    if (clickedBook.getStatus() == 2) {
                        isExpired = true;
                    } else {
                        isExpired = false;
                    }

                    // A missing account code is sent as 0.
                    RedeemBookParcelable redeemBookParcelable = new RedeemBookParcelable(clickedBook.getTitle(),
                            clickedBook.getFileSize(), clickedBook.getAccountCodeId() != null ? clickedBook.getAccountCodeId() : 0, clickedBook.getBooksId(), isExpired, clickedBook.getProductId());

                    bundle.putParcelable("redeem_book", redeemBookParcelable);
                    // The codeKey value tells RedeemCodeDialog that this is a renewal. The redeem
                    // path below sends the redeem string instead.
                    bundle.putString("codeKey", activity.getResources().getString(R.string.renew_code));


                    DialogFragment newFragment = new RedeemCodeDialog();
                    newFragment.setArguments(bundle);
                    if (!activity.isFinishing()) {
                        newFragment.show(activity.getFragmentManager(), "customDialogFragment");
                    }
                }


            }
        });

        // Each case compares the button's current text with a resource string, so every label set
        // during binding must be exactly one of these strings for its click to do anything. The
        // cases are separate ifs and are all checked on every click.
        holder.takeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The redeem path is the same as the renew path except for the codeKey value it
                // sends.
                if (holder.takeAction.getText().toString().equals(activity.getResources().getString(R.string.redeem_code))) {

                    Books clickedBook = booksList.get(holder.getAdapterPosition());

                    if (!CSA.getInstance().mSessionManager.isLoggedIn()) {
                        Intent i = new Intent(activity, HomeActivity.class);
                        i.putExtra("login", "redeem");
                        EventBus.getDefault().postSticky(clickedBook);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(i);
                        selectedBook = book;

                    } else {
                        selectedBook = book;
                        selectedBook.setIsDownloaded(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(book.getBooksId(), CSA.getInstance().mSessionManager.getUserId()));

                        Bundle bundle = new Bundle();

                        boolean isExpired;

                        if (clickedBook.getStatus() == 2) {
                            isExpired = true;
                        } else {
                            isExpired = false;
                        }

                        RedeemBookParcelable redeemBookParcelable = new RedeemBookParcelable(clickedBook.getTitle(),
                                clickedBook.getFileSize(), clickedBook.getAccountCodeId() != null ? clickedBook.getAccountCodeId() : 0, clickedBook.getBooksId(), isExpired, clickedBook.getProductId());

                        bundle.putParcelable("redeem_book", redeemBookParcelable);
                        bundle.putString("codeKey", activity.getResources().getString(R.string.redeem_code));


                        DialogFragment newFragment = new RedeemCodeDialog();
                        newFragment.setArguments(bundle);
                        if (!activity.isFinishing()) {
                            newFragment.show(activity.getFragmentManager(), "customDialogFragment");
                        }
                    }
                }

                if (holder.takeAction.getText().toString().equals(activity.getResources().getString(R.string.renew_code))) {

                    Books clickedBook = booksList.get(holder.getAdapterPosition());

                    if (!CSA.getInstance().mSessionManager.isLoggedIn()) {
                        Intent i = new Intent(activity, HomeActivity.class);
                        i.putExtra("login", "redeem");
                        EventBus.getDefault().postSticky(clickedBook);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(i);
                        selectedBook = book;

                    } else {
                        selectedBook = book;
                        selectedBook.setIsDownloaded(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(book.getBooksId(), CSA.getInstance().mSessionManager.getUserId()));

                        Bundle bundle = new Bundle();

                        boolean isExpired;

                        if (clickedBook.getStatus() == 2) {
                            isExpired = true;
                        } else {
                            isExpired = false;
                        }

                        RedeemBookParcelable redeemBookParcelable = new RedeemBookParcelable(clickedBook.getTitle(),
                                clickedBook.getFileSize(), clickedBook.getAccountCodeId() != null ? clickedBook.getAccountCodeId() : 0, clickedBook.getBooksId(), isExpired, clickedBook.getProductId());

                        bundle.putParcelable("redeem_book", redeemBookParcelable);
                        bundle.putString("codeKey", activity.getResources().getString(R.string.renew_code));


                        DialogFragment newFragment = new RedeemCodeDialog();
                        newFragment.setArguments(bundle);
                        if (!activity.isFinishing()) {
                            newFragment.show(activity.getFragmentManager(), "customDialogFragment");
                        }
                    }
                }

                // Open is refused while a sync is in progress. Otherwise the book is opened and
                // the button is disabled until the row is next bound, which blocks a second open
                // request.
                if (holder.takeAction.getText().toString().equals(activity.getResources().getString(R.string.open_book))) {
                    selectedBook = book;
                    if (!(SyncPref.INSTANCE.isSyncInProgress())) {
                        prepareBook(book);
                        holder.takeAction.setEnabled(false);
                    } else {
                        Toast.makeText(activity, "Please wait until synchronization is complete", Toast.LENGTH_SHORT).show();
                    }
                }

                if (holder.takeAction.getText().toString().equals(activity.getResources().getString(R.string.download_book)) ||
                        holder.takeAction.getText().toString().equals(activity.getResources().getString(R.string.free_book))) {

                    // A user who is not logged in is sent to log in. The static inFeatured flag
                    // chooses login=feature or login=free, and both pass the product id.
                    if (!CSA.getInstance().mSessionManager.isLoggedIn()) {
                        Intent i = new Intent(activity, HomeActivity.class);
                        if (AvailableBooksFragment.inFeatured){
                            i.putExtra("login", "feature");
                            i.putExtra("bookId", book.getProductId());
                        } else {
                            i.putExtra("login", "free");
                            i.putExtra("bookId", book.getProductId());
                        }
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(i);
                    } else {
                        // Only one download may run at a time across all adapters, as tracked by
                        // the shared flag.
                        if (!isBookDownloading.get()) {
                            // Preventing multiple clicks
                            if (AdapterUtils.preventMultipleClicks()) return;

                            // On a mobile network, isOnMobilePlan asks first, and its yes button
                            // goes on to addToMyBooks. Otherwise a network is required before
                            // addToMyBooks. Either way this is a plain download, not a new version.
                            if (!isOnMobilePlan(book, activity, false)) {
                                if (Utils.isNetworkAvailable(activity)) {
                                    downloadNewVersion = false;
                                    addToMyBooks(book);
                                } else {
                                    Toast.makeText(activity, activity.getResources()
                                            .getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                                }
                            }

                        } else {
                            // A download is already running, so the user is told to wait instead.
                            showAlertDialog(activity.getResources().getString(R.string
                                    .download_in_progress), activity.getResources().getString
                                    (R.string.please_wait), activity);
                        }
                    }

                }

                // The parent field must be a numeric string, because it is parsed to look up the
                // newer record in the database. The dialog gets that record as new_version and the
                // clicked book as book.
                if (holder.takeAction.getText().toString().equals(activity.getResources().getString(R.string.download_new_version))) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("new_version", DatabaseHelper.getInstance(CSA.getInstance()).bookById(Integer.parseInt(booksList.get(holder.getAdapterPosition()).getParent())));
                    bundle.putParcelable("book", booksList.get(holder.getAdapterPosition()));

                    BookNewVersionDialog bookNewVersionDialog = new BookNewVersionDialog();
                    bookNewVersionDialog.setDownloadListener(BooksAdapter.this);
                    bookNewVersionDialog.setReadListener(BooksAdapter.this);
                    bookNewVersionDialog.setArguments(bundle);
                    if (!activity.isFinishing()) {
                        bookNewVersionDialog.show(activity.getFragmentManager(), "customDialogFragment");
                    }
                }
            }
        });

    }

    /**
     * Decides whether the server must first add the book to the account. The local flag, despite
     * its name, means that this server call can be skipped.
     */
    private void addToMyBooks(final Books books) {

        boolean isDownloaded = false;

        // In the my-books list, any book not on the device skips the server call, since it is
        // already owned. A downloaded book reaches the server unless the account check below finds
        // it.
        if (type == 0) {
            if (books.getIsDownloaded() != 1) {
                isDownloaded = true;
            }
        } else {

            // In the featured list, the server call is skipped for a logged-in user's own book
            // that is not on the device. With the next check, this covers both a present and a
            // missing account code.
            if (isLogged && books.isInMyBooks() && books.getAccountCodeId() != null && books.getIsDownloaded() == 0) {
                isDownloaded = true;

            }

            if (isLogged && books.isInMyBooks() && books.getAccountCodeId() == null && books.getIsDownloaded() == 0) {
                isDownloaded = true;

            }
        }

        // A book already recorded under this account also skips the server call. For example, a
        // featured book the user does not own and has no local record for goes to the server
        // first.
        final boolean checkIfInMyBooks = DatabaseHelper.getInstance(CSA.getInstance()).checkIfBookExistsInAccount(books.getBooksId(),
                CSA.getInstance().mSessionManager.getUserId());

        isDownloaded = isDownloaded || checkIfInMyBooks;



        if (!isDownloaded) {

            // On success, the purchase date from Result.DatePurchased is stored on the book and
            // the book is registered locally before the download starts.
            CSA.getInstance().mApiClient.addToMyBooks(books.getProductId(), CSA.getInstance().mSessionManager.getAccountApplicationId())
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                            // Every failure path clears the shared download flag and shows a toast
                            // naming the book.
                            if (response != null) {
                                if (response.isSuccessful()) {

                                    String date = response.body().getAsJsonObject("Result").get("DatePurchased").getAsString();
                                    books.setDatePurchased(date);
                                    SyncHelperMethods.addInitialBook(books, activity);
                                    downloadGivenBook(books);
                                } else {
                                    isBookDownloading.set(false);
                                    String errorMessage;
                                    // Status 500 gets its own message, and any other error status
                                    // gets a generic retry message.
                                    if (response.code() == 500) {
                                        errorMessage = "Internal server error.";
                                    } else {
                                        errorMessage = "Please try again later.";
                                    }

                                    Toast.makeText(CSA.getInstance(), books.getTitle().concat
                                            (" can not be downloaded now, ")
                                            .concat(errorMessage), Toast.LENGTH_SHORT).show();

                                }
                            } else {
                                isBookDownloading.set(false);
                                Toast.makeText(CSA.getInstance(), books.getTitle().concat
                                        (" can not be downloaded now, Please try again later."),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // Covers network or parse failures, where no HTTP response was
                            // received.
                            isBookDownloading.set(false);
                            Toast.makeText(CSA.getInstance(), books.getTitle().concat(" " + activity.getResources().getString(R.string.can_not_download)), Toast.LENGTH_SHORT).show();
                        }
                    });

        } else {
            // No server call is needed, so the download starts right away.
            downloadGivenBook(books);
        }
    }

    /**
     * When the database reports the book's files on this device, a SetUpEvent is posted and only
     * the content and user data are fetched. Otherwise a full download starts.
     */
    private void downloadGivenBook(Books books) {

        if (DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloadedOnDevice(books.getBooksId()) == 1) {
            EventBus.getDefault().post(new SetUpEvent(true));
            new DownloadAlreadyDownloadedBookController().downloadBookContentAndUserData(CSA.getInstance().mSessionManager.getAccountApplicationId(),
                    books.getProductId(), books);
        } else {
            // The new-version flag is consumed and reset only on this branch.
            DownloadBookManager.getInstance().startDownloadingBook(books, downloadNewVersion);
            downloadNewVersion = false;
            // Saves the title under downloadBookKey, which getBuilderCancelDownload reads to name
            // the book in the cancel dialog.
            StringPreference downloadBookTitle = new StringPreference(PreferenceManager.getDefaultSharedPreferences(activity), "downloadBookKey");
            downloadBookTitle.set(books.getTitle());
        }
    }

    /**
     * Sets the Download label with a size line. Sizes above 1024 KB are shown in whole MB using
     * integer division.
     */
    private void setItemWIthDownloadBookTag(MyViewHolder viewHolder, Books book) {
        viewHolder.takeAction.setText(activity.getResources().getString(R.string.download_book));
        viewHolder.takeAction.setBackgroundResource(R.drawable.download_book_btn);
        viewHolder.takeAction.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        viewHolder.size.setVisibility(View.VISIBLE);
        // For example, 5,242,880 bytes gives 5120 KB and is shown as 5 MB, while 1,048,576 bytes
        // gives exactly 1024 KB, which is not above 1024, so it is shown as 1024 KB.
        long size = book.getFileSize() / 1024;
        if (size > 1024) {
            size = size / 1024;
            viewHolder.size.setText(activity.getResources().getString(R.string.download_size) + " " + size + " MB");
        } else {
            viewHolder.size.setText(activity.getResources().getString(R.string.download_size) + " " + size + " KB");
        }
    }

    /**
     * textColor is a resolved color value, not a resource id, and size replaces the size text as
     * given.
     */
    private void setItemWithAppropriateTag(MyViewHolder viewHolder, String tag, int background, int textColor, String size) {
        // The size view's visibility is not touched, so a size line hidden earlier stays hidden
        // even when text is set.
        viewHolder.takeAction.setText(tag);
        viewHolder.takeAction.setBackgroundResource(background);
        viewHolder.takeAction.setTextColor(textColor);
        viewHolder.size.setText(size);
    }

    /**
     * Sets the status badge. The background argument is a color resource id, which
     * setBackgroundResource accepts.
     */
    private void setItem(MyViewHolder viewHolder, String tag, int background) {
        viewHolder.bookStatus.setText(tag);
        viewHolder.bookStatus.setBackgroundResource(background);

    }

    /**
     * Redeem and Renew share the same background and color. Only their label differs, and the
     * click handler branches on that label.
     */
    private void setItemWithRedeemTag(MyViewHolder viewHolder) {
        setItemWithAppropriateTag(viewHolder, activity.getResources().getString(R.string.redeem_code), R.drawable.redeem_code,
                activity.getResources().getColor(R.color.redeem_code), "");
    }

    private void setItemWithRenewTag(MyViewHolder viewHolder) {
        setItemWithAppropriateTag(viewHolder, activity.getResources().getString(R.string.renew_code), R.drawable.redeem_code,
                activity.getResources().getColor(R.color.redeem_code), "");
    }

    /**
     * Shows the secondary renew button, separate from the main action button, and blanks the size
     * line.
     */
    private void setItemCodeWithRenewTag(MyViewHolder viewHolder) {

        viewHolder.txtRenewAccess.setVisibility(View.VISIBLE);
        viewHolder.txtRenewAccess.setText(activity.getResources().getString(R.string.renew_code));
        viewHolder.txtRenewAccess.setBackgroundResource(R.drawable.redeem_code);
        viewHolder.txtRenewAccess.setTextColor(activity.getResources().getColor(R.color.redeem_code));

        viewHolder.size.setText("");

    }

    /**
     * The size is shown in whole MB with integer division, so a file under 1 MB shows 0 MB. For
     * example, 700,000 bytes gives 683 KB, which becomes 0 MB.
     */
    private void setItemWithFreeTag(MyViewHolder viewHolder, Books book) {
        viewHolder.takeAction.setText(activity.getResources().getString(R.string.free_book));
        viewHolder.takeAction.setBackgroundResource(R.drawable.free_book);
        viewHolder.takeAction.setTextColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        viewHolder.size.setVisibility(View.VISIBLE);
        long bookSize = book.getFileSize() / 1024 / 1024;
        viewHolder.size.setText(activity.getResources().getString(R.string.download_size) + " " + bookSize + " MB");
    }

    /**
     * This tag always uses MB, unlike setItemWIthDownloadBookTag, which switches to KB for small
     * files.
     */
    private void setItemWithDownloadAvailableTag(MyViewHolder viewHolder, Books book) {
        long bookSize = book.getFileSize() / 1024 / 1024;
        String size = activity.getResources().getString(R.string.download_size) + " " + bookSize + " MB";
        setItemWithAppropriateTag(viewHolder, activity.getResources().getString(R.string.download_book),
                R.drawable.download_book_btn, activity.getResources().getColor(R.color.colorPrimary), size);
    }

    /**
     * While a download runs and a report exists, only the row whose product id matches the report
     * shows the progress layout, and every other row hides it. With no download running, a visible
     * layout is hidden.
     */
    private void showDownloadProgressOnItem(MyViewHolder holder, int position) {
        if (isBookDownloading.get()) {
            if (download != null) {
                if (booksList.get(position).getProductId().intValue() == download.getBookId()) {
                    holder.downloadLayout.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(download.getProgress());
                } else {
                    holder.downloadLayout.setVisibility(View.GONE);
                }
            }

        } else {
            if (holder.downloadLayout.getVisibility() == View.VISIBLE) {
                holder.downloadLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The report is stored before the switch, so every finish value updates the row display. Value
     * 0 only rebinds. Value 1 also clears the shared download flag, and value 2 clears that flag
     * and BooksActivity.isBookSettingUP. Any other value stores the report without a rebind.
     */
    public void onNewUpdateProgress(Download download) {

        this.download = download;

        switch (download.getFinished()) {
            case 0: {
                // The whole list is rebound on each progress report, so that
                // showDownloadProgressOnItem can move the progress display to the matching row.
                notifyDataSetChanged();
            }
            break;
            case 1: {
                isBookDownloading.set(false);
                notifyDataSetChanged();

            }
            break;
            case 2: {
                isBookDownloading.set(false);
                BooksActivity.isBookSettingUP.set(false);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebinds the rows and posts RefreshDataEvent(0, "") so other listeners reload their data.
     */
    @Override
    public void onDeleteBookSuccess() {
        notifyDataSetChanged();
        EventBus.getDefault().post(new RefreshDataEvent(0, ""));

    }

    /**
     * Rebinding applies the new mode to the delete icons and action buttons of all rows.
     */
    public void deleteMode(boolean isInDeleteMode) {
        this.isInDeleteMode = isInDeleteMode;
        this.notifyDataSetChanged();
    }

    /**
     * Clears and refills the list the adapter already holds, which is the same object the
     * constructor received.
     */
    public void updateList(List<Books> newList) {
        booksList.clear();
        booksList.addAll(newList);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes made by the caller show on the next rebind.
     */
    public List<Books> getList() {
        return booksList;
    }

    @Override
    public int getItemCount() {
        return booksList.size();
    }

    /**
     * Caches each row's views once, so binding does not repeat the lookups.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, progress, description, size, publisher;
        public ImageView cover;
        public ImageView delete;
        public NumberProgressBar progressBar;
        TextView takeAction, txtDaysRemaining, bookStatus, cancelDownload, dateAdded, lastRead, txtRenewAccess;
        ProgressBar progressBarDatabase;
        RelativeLayout downloadLayout;

        MyViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.book_cover);
            title = view.findViewById(R.id.book_title);
            description = view.findViewById(R.id.book_description);
            takeAction = view.findViewById(R.id.take_action);
            delete = view.findViewById(R.id.delete_from_my_books);
            txtDaysRemaining = view.findViewById(R.id.txt_days_remaining);
            progressBarDatabase = view.findViewById(R.id.progressBar);
            downloadLayout = view.findViewById(R.id.download_layout);
            progressBar = view.findViewById(R.id.number_progress_bar);
            size = view.findViewById(R.id.book_size);
            cancelDownload = view.findViewById(R.id.cancel_download);
            bookStatus = view.findViewById(R.id.book_status);
            publisher = view.findViewById(R.id.publisher);
            dateAdded = view.findViewById(R.id.date_added);
            lastRead = view.findViewById(R.id.last_read_date);
            txtRenewAccess = view.findViewById(R.id.take_action_code);
        }
    }

    /**
     * name compares titles with spaces removed and case ignored. latest sorts by date, newest
     * first, and oldest sorts oldest first. Any other key falls back to the name order.
     */
    public void sortSearchedBooks(final String sortBy) {

        Collections.sort(booksList, new Comparator<Books>() {
            @Override
            public int compare(Books a, Books b) {

                switch (sortBy) {

                    case "name":
                        String titleA = a.getTitle().replace(" ", "");
                        String titleB = b.getTitle().replace(" ", "");
                        // With spaces removed and case ignored, "The Hobbit" and "thehobbit"
                        // compare as equal, and Collections.sort keeps equal items in their
                        // existing order.
                        return titleA.compareToIgnoreCase(titleB);

                    case "latest":
                        return b.getDate().compareTo(a.getDate());

                    case "oldest":
                        return a.getDate().compareTo(b.getDate());


                }
                return a.getTitle().replace(" ", "").compareToIgnoreCase(b.getTitle().replace(" ", ""));
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Also sets the delete mode, which the final rebind applies. Any key other than title sorts
     * the same way as lastRead.
     */
    public void sortBooks(final String sortBy, boolean isDeleteMode) {
        isInDeleteMode = isDeleteMode;

        Collections.sort(booksList, new Comparator<Books>() {
            @Override
            public int compare(Books a, Books b) {

                switch (sortBy) {
                    case "title":
                        String titleA = a.getTitle().replace(" ", "");
                        String titleB = b.getTitle().replace(" ", "");
                        return titleA.compareToIgnoreCase(titleB);

                    case "lastRead":
                        // Books with no last-read date sort before dated ones. Dated books are
                        // compared as strings in descending order, so the date format must sort
                        // correctly as text.
                        if (a.getLastHistoryActivityDate() == null) {
                            return b.getLastHistoryActivityDate() != null ? -1 : 0;
                        } else {

                            if (b.getLastHistoryActivityDate() == null) {
                                return 1;
                            }

                            return b.getLastHistoryActivityDate().compareTo(a.getLastHistoryActivityDate());
                        }
                }

                if (a.getLastHistoryActivityDate() == null) {
                    return b.getLastHistoryActivityDate() != null ? -1 : 0;
                } else {

                    if (b.getLastHistoryActivityDate() == null) {
                        return 1;
                    }

                    return b.getLastHistoryActivityDate().compareTo(a.getLastHistoryActivityDate());
                }

            }
        });
        notifyDataSetChanged();

    }

    /**
     * Adds and downloads every book whose product id matches. This skips the shared-flag check,
     * the network checks and the click guard that the button path applies, and uses the current
     * value of downloadNewVersion.
     */
    public void downloadBook(int product_id) {
        for (Books books : booksList) {
            if (books.getProductId().intValue() == product_id) {
                addToMyBooks(books);
            }
        }
    }

    @NonNull
    private AlertDialog.Builder getBuilderCancelDownload() {
        // Reads the title that downloadGivenBook saved, so the dialog names the book being
        // downloaded even if its row is not the one tapped.
        StringPreference downloadBookTitle = new StringPreference(PreferenceManager.getDefaultSharedPreferences(activity), "downloadBookKey");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LinearLayout ll = new LinearLayout(activity);
        TextView bookName = new TextView(activity);
        TextView currentlyDownloading = new TextView(activity);
        TextView sureToCancel = new TextView(activity);

        bookName.setText(downloadBookTitle.get());
        currentlyDownloading.setText(activity.getResources().getString(R.string.currently_downloading));
        sureToCancel.setText(activity.getResources().getString(R.string.sure_to_cancel));
        ll.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so these margins are not scaled by screen density. setTextSize
        // with a single argument uses scaled pixels.
        lparam.setMargins(20, 0, 20, 10);

        LinearLayout.LayoutParams lparam2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparam2.setMargins(20, 20, 20, 20);

        bookName.setLayoutParams(lparam2);
        currentlyDownloading.setLayoutParams(lparam);

        ll.setGravity(Gravity.CENTER);
        bookName.setGravity(Gravity.CENTER);
        currentlyDownloading.setGravity(Gravity.CENTER);
        sureToCancel.setGravity(Gravity.CENTER);


        bookName.setTextSize(18);
        currentlyDownloading.setTextSize(16);
        sureToCancel.setTextSize(16);

        ll.addView(bookName);
        ll.addView(currentlyDownloading);
        ll.addView(sureToCancel);
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        // The custom title is inflated without a parent, because the dialog attaches it itself.
        final View view = layoutInflater.inflate(R.layout.custom_title, null);
        builder.setCustomTitle(view);
        builder.setView(ll);
        return builder;
    }

    private void prepareBook(Books book) {
        // Passes the readOldVersion field as it stands; it is set only for the open it asks for.
        EventBus.getDefault().post(new OpenBookEvent(book, readOldVersion));
        // Resetting here makes the old-version request apply only to the single open it was meant
        // for.
        readOldVersion = false;
    }

    /**
     * Check Internet connection and display Yes No dialog if needed
     *
     * @param books
     * @return true if user is using mobile plan, false otherwise
     */
    public boolean isOnMobilePlan(final Books books, final Activity activity, final boolean downloadNewVersion) {
        // Get Internet connectivity status
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the method returns false and the caller's own availability check
        // shows the offline message. Only TYPE_MOBILE asks for confirmation, so any other network
        // type also returns false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null;

        // If user is connected, and it is on mobile plan, ask user if proceeds
        if (isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {

            // The size is shown in whole MB with integer division, as in the Free tag.
            long size = books.getFileSize() / 1024 / 1024;

            new AlertDialog.Builder(activity)
                    .setTitle(activity.getResources().getString(R.string.warning))
                    .setMessage(activity.getResources().getString(R.string.not_on_WiFi) + "\n\n" + activity.getResources().getString(R.string.size) + size + " MB")
                    .setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Goes on as the caller does on Wi-Fi: the new-version flag, then the add
                            // to My Books, which starts the download
                            BooksAdapter.this.downloadNewVersion = downloadNewVersion;
                            // The dialog's yes button continues on its own here, because the
                            // caller stops once this method returns true.
                            addToMyBooks(books);
                        }
                    })
                    .setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            // Returns true right after showing the dialog, not after the user answers it.
            return true;
        }
        return false;
    }

    /**
     * A plain informational dialog with only an OK button.
     */
    private void showAlertDialog(String title, String message, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Mirrors the Download click path, but marks the download as a new version, and when no
     * network is available it shows a dialog instead of a toast.
     */
    @Override
    public void downloadNewVersion(Books books) {
        if (!isBookDownloading.get()) {
            // Preventing multiple clicks
            if (AdapterUtils.preventMultipleClicks()) return;

            // When the mobile-network dialog is shown, it passes true to its yes button, which
            // sets the same flag before addToMyBooks.
            if (!isOnMobilePlan(books, activity, true)) {
                if (Utils.isNetworkAvailable(activity)) {
                    downloadNewVersion = true;
                    addToMyBooks(books);
                } else {
                    showAlertDialog(activity.getResources()
                                    .getString(R.string.no_internet_connection),
                            activity.getResources().getString(R.string.please_try),
                            activity);
                }
            }

        } else {
            showAlertDialog(activity.getResources().getString(R.string.download_in_progress),
                    activity.getResources().getString(R.string.please_wait), activity);
        }

    }

    @Override
    public void readOldVersion(Books books) {
        // readOldVersion is set to true before prepareBook so the OpenBookEvent asks for the old
        // version. prepareBook then resets it.
        selectedBook = books;
        readOldVersion = true;
        // A book without a product id cannot be opened. It is deleted through DeleteBookController
        // with this adapter as the callback, its downloaded flag is reset, and the list is
        // rebound.
        if (selectedBook.getProductId() != null) {
            prepareBook(selectedBook);
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.b_not_av), Toast.LENGTH_SHORT).show();
            DeleteBookController dbCtrl = new DeleteBookController();
            dbCtrl.deleteBook(BooksAdapter.this, selectedBook.getTitle(), CSA.getInstance().mSessionManager.getUserId());
            selectedBook.setIsDownloaded(0);
            notifyDataSetChanged();
        }
        // Runs for both outcomes and passes the book id to UpdateTimeAsync.
        new UpdateTimeAsync().execute(selectedBook.getBooksId());

    }

    /**
     * Implemented by the adapter's owner. The delete icon click passes the book's title to it
     * before the database is updated.
     */
    public interface BookDeleteListener {
        void onDeleteClicked(String title);
    }


}
