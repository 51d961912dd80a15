/*
 * Shows a dialog that takes a redemption code for the book passed in its arguments, sends the code
 * to the API client, and on success reloads the initial content and shows a confirmation alert.
 * onCreateView reads the "redeem_book" parcelable and the "codeKey" string, binds the views and
 * wires both buttons. The redeem click calls redeemCode, which chains two Singles: the redeem
 * request, mapped to a RedemCodeWrapper holding either dates or an error message, then the
 * initial-content download, which stores each returned book. Work runs on the io scheduler and
 * results come back on the main thread, where the dialog's error views are updated or an
 * AlertDialog is built. redeemCode reads the context, book, codeType and view fields that
 * onCreateView sets, so onCreateView must run first.
 */
package ca.dalviro.android.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.R;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.RedeemBookParcelable;
import ca.dalviro.android.model.RedeemCodeResponse;
import ca.dalviro.android.utils.AdapterUtils;
import ca.dalviro.android.utils.Utils;
import ca.dalviro.android.utils.service.SyncHelperMethods;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.Objects;

import timber.log.Timber;

/**
 * Dialog fragment whose arguments must carry the book to redeem under "redeem_book" and the code
 * type under "codeKey".
 */
public class RedeemCodeDialog extends DialogFragment {

    private TextView redeem, bookTitle, cancel, downloadSize, textAbove, title;
    public String titleString = "";
    private RelativeLayout error;
    private TextView errorMessage;
    private EditText code;
    private ImageView codeError;
    private boolean landscapeMode = false;
    public boolean redeemClicked = false;
    /**
     * Set from getActivity() in onCreateView; the async callbacks use it for string lookups on the
     * io thread and to build the success alert on the main thread.
     */
    public Context context;
    /**
     * Supplies the title, file size and the product, book and account code ids sent with the
     * redeem request.
     */
    private RedeemBookParcelable book;
    /**
     * Compared with the text of R.string.redeem_code: if it is equal the success alert uses
     * "added" wording, otherwise it uses "renewed" wording.
     */
    private String codeType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.redeem_code_dialog,
                container);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeMode = true;
        } else {
            landscapeMode = false;
        }

        // Both arguments must be present; without "redeem_book" the book is null and the getTitle
        // call below throws.
        book = getArguments().getParcelable("redeem_book");
        codeType = getArguments().getString("codeKey");
        // The no-title window feature has to be requested before the dialog's content is set, so
        // it is requested while the view is still being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Reset on each view creation; nothing in this class sets it to true.
        redeemClicked = false;
        context = getActivity();
        code = v.findViewById(R.id.redeem_code);
        redeem = v.findViewById(R.id.redeem);
        cancel = v.findViewById(R.id.cancel);
        bookTitle = v.findViewById(R.id.book_title);
        title = v.findViewById(R.id.title_text);
        textAbove = v.findViewById(R.id.txt_message_above);
        downloadSize = v.findViewById(R.id.download_size);
        codeError = v.findViewById(R.id.code_error);
        error = v.findViewById(R.id.error);
        errorMessage = v.findViewById(R.id.error_message);
        titleString = book.getTitle();
        // Strip the surrounding quotes from a quoted title
        if (titleString.length() > 1 && titleString.startsWith("\"") && titleString.endsWith("\"")) {
            titleString = titleString.substring(1, titleString.length() - 1);
        }
        bookTitle.setText(titleString);
        title.setText(getString(R.string.redeem_code));
        redeem.setText(getString(R.string.redeem_code));
        textAbove.setText(getString(R.string.code_to_redeem));
        // The size is in bytes and is cut to whole kilobytes by integer division: 3,145,728 bytes
        // gives 3072 KB, which is above 1024 and becomes 3 MB; 1,048,576 bytes gives exactly 1024
        // KB, which is not above 1024 and is shown as 1024 KB.
        long bookSize = book.getFileSize() / 1024;
        if (bookSize > 1024) {
            bookSize = bookSize / 1024;
            downloadSize.setText(getResources().getString(R.string.download_size) + " " + bookSize + " MB");
        } else {
            downloadSize.setText(getResources().getString(R.string.download_size) + " " + bookSize + " KB");
        }

        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling the button blocks a second submission while a request is in flight; it
                // is enabled again only for empty input and in the error paths, and it stays
                // disabled after a successful redeem.
                v.setEnabled(false);
                if (code.getText().toString().isEmpty()) {
                    error.setVisibility(View.VISIBLE);
                    errorMessage.setText(getResources().getString(R.string.error_field_required));
                    codeError.setVisibility(View.VISIBLE);
                    v.setEnabled(true);
                } else {
                    int accountCodeId = book.getAccountCodeId();
                    // An account code id of 0 is treated as absent and sent as null.
                    if (accountCodeId != 0) {
                        redeemCode(code.getText().toString(), book.getProductId(), accountCodeId, book.getBookId(), book.isExpired());
                    } else {
                        redeemCode(code.getText().toString(), book.getProductId(), null, book.getBookId(), book.isExpired());
                    }
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();

            }
        });

        return v;
    }

    /**
     * Sends the redeem request and, only on a response with no errors, downloads the initial
     * content and reports success; each stage's outcome ends in either an inline error on this
     * dialog or the success alert.
     */
    public void redeemCode(final String code, int productId, Integer accountCodeId, final Integer bookId, final boolean isBookExpired) {
        CSA.getInstance().mApiClient.redeemCode(code, productId, accountCodeId)
                .subscribeOn(Schedulers.io())
                .map(new Function<RedeemCodeResponse, RedemCodeWrapper>() {
                    @Override
                    public RedemCodeWrapper apply(RedeemCodeResponse redeemCodeResponse) throws Exception {
                        RedemCodeWrapper result;
                        // Zero errors means success: the account books are updated and the wrapper
                        // carries the start and end dates with a null error message, which
                        // onSuccess takes as its success signal.
                        if (redeemCodeResponse.getErrors().getErrorsNumber() == 0) {
                            // These database updates run inside map on the io scheduler, before
                            // anything is delivered to the main thread.
                            SyncHelperMethods.updateAccountBooks(redeemCodeResponse.getResult().getAccountCodes(),
                                    CSA.getInstance().mSessionManager.getUserId(),
                                    CSA.getInstance().mSessionManager.getAccountApplicationId());
                            // An expired book gets its renew-after-expiry flag set to 1 for the
                            // current user.
                            if (isBookExpired) {
                                DatabaseHelper.getInstance(CSA.getInstance()).updateRenewAfterExpired(CSA.getInstance().mSessionManager.getUserId(), bookId, 1);
                            }
                             result = new RedemCodeWrapper(redeemCodeResponse.getResult().getStartDate(),
                                    redeemCodeResponse.getResult().getEndDate(), null);
                        } else {
                            String response;
                            // The server's message is preferred; when it is null, a generic string
                            // is used and the raw response is logged for diagnosis.
                            if (redeemCodeResponse.getErrors().getMessagesString() != null) {
                                response = redeemCodeResponse.getErrors().getMessagesString();
                                Timber.e(redeemCodeResponse.getErrors().getMessagesString());
                            } else {
                                response = context.getResources().getString(R.string.something_wrong);
                                // Logging is wrapped so a logging failure cannot turn a rejected
                                // code into a stream error.
                                try {
                                    Crashlytics.log(redeemCodeResponse.toString());
                                }catch (Exception ex){
                                    Timber.e(ex);
                                }
                            }
                            result = new RedemCodeWrapper(null, null, response);
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<RedemCodeWrapper>() {
                    @Override
                    public void onSuccess(final RedemCodeWrapper redeemResult) {
                        // A null error message means the redeem succeeded, so the initial content
                        // is fetched next.
                        if(redeemResult.getErrorMessage() == null) {
                            CSA.getInstance().mApiClient.downloadInitialContentSingle()
                                    .subscribeOn(Schedulers.io())
                                    .map(new Function<JsonObject,RedemCodeWrapper>() {
                                        @Override
                                        public RedemCodeWrapper apply(JsonObject content) throws Exception {
                                            // A null body is turned into an IllegalStateException
                                            // whose message the retry predicate below matches by
                                            // text, so the two strings must stay identical.
                                            JsonObject contentBody = Utils.checkForErrors(content);
                                            if (contentBody == null) {
                                                throw new IllegalStateException("Response body is null");
                                            } else if ((contentBody.has("Books") && !contentBody.get("Books").isJsonNull())) {
                                                JsonArray books = contentBody.get("Books").getAsJsonArray();
                                                if ((!books.isJsonNull()) && books.size() > 0) {
                                                    for (int i = 0; i < books.size(); i++) {
                                                        // Keys read without an isJsonNull check must be
                                                        // present and non-null; otherwise the getter throws,
                                                        // the map fails and the chain ends in the inner
                                                        // onError.
                                                        JsonObject book = books.get(i).getAsJsonObject();
                                                        Books bookModel = new Books();
                                                        bookModel.setTitle(book.get("title").getAsString());
                                                        bookModel.setDescriptionBook(book.get("description").getAsString());
                                                        bookModel.setBookIdentifier(book.get("bookIdentifier").getAsString());
                                                        bookModel.setCover(book.get("cover").getAsString());
                                                        bookModel.setLocked(book.get("locked").getAsBoolean());
                                                        bookModel.setNew_(book.get("new").getAsString());
                                                        bookModel.setFeatured(book.get("featured").getAsString());
                                                        bookModel.setProductId(book.get("ProductId").getAsInt());
                                                        // booksBookID and account_code_id are optional: when
                                                        // they are JSON null, the model field is left unset.
                                                        if (!book.get("booksBookID").isJsonNull()) {
                                                            bookModel.setBooksId(book.get("booksBookID").getAsInt());
                                                        }
                                                        if (!book.get("account_code_id").isJsonNull()) {
                                                            bookModel.setAccountCodeId(book.get("account_code_id").getAsInt());
                                                        }
                                                        bookModel.setVersion(book.get("version").getAsString());
                                                        bookModel.setBookVersion(book.get("bookVersion").getAsString());
                                                        bookModel.setPublisher(book.get("publisher").getAsString());
                                                        bookModel.setAuthor(book.get("author").getAsString());
                                                        // Nullable text fields such as the table of
                                                        // contents, OPF path, spine and manifest fall back
                                                        // to an empty string.
                                                        bookModel.setTableOfContentHtml(book.get("tableOfContentHTML").isJsonNull() ? "" : book.get("tableOfContentHTML").getAsString());
                                                        bookModel.setTableOfContentEpub3(book.get("tableOfContentEpub30File").isJsonNull() ? "" : book.get("tableOfContentEpub30File").getAsString());
                                                        bookModel.setContentOpfPath(book.get("contentOpfPath").isJsonNull() ? "" : book.get("contentOpfPath").getAsString());
                                                        bookModel.setSpineContent(book.get("spineContent").isJsonNull() ? "" : book.get("spineContent").getAsString());
                                                        bookModel.setManifestElementContent(book.get("manifestElementContent").isJsonNull() ? "" : book.get("manifestElementContent").getAsString());
                                                        bookModel.setInMyBooks(book.get("isInMyBooks").getAsBoolean());
                                                        bookModel.setDatePurchased(book.get("datePurchased").getAsString());
                                                        bookModel.setLastHistoryActivityDate(book.get("lastHistoryActivityDate").isJsonNull() ? "" : book.get("lastHistoryActivityDate").getAsString());
                                                        // fileSize may be absent from the object: if absent
                                                        // the size is not set, and if present but JSON null
                                                        // it is set to 0.
                                                        if (book.get("fileSize") != null)
                                                            bookModel.setFileSize(book.get("fileSize").isJsonNull() ? 0 : book.get("fileSize").getAsLong());
                                                        bookModel.setParent(book.get("parent").isJsonNull() ? "" : book.get("parent").getAsString());
                                                        // Each book is stored as it is parsed, so a failure
                                                        // partway through leaves the earlier books stored.
                                                        SyncHelperMethods.addInitialBook(bookModel, CSA.getInstance());
                                                    }
                                                }

                                            }
                                            // The redeem wrapper passes through unchanged, so its
                                            // dates reach the alert built below.
                                            return redeemResult;
                                        }
                                    })
                                    .retry(new BiPredicate<Integer, Throwable>() {
                                        @Override
                                        public boolean test(@NonNull Integer retryCount, @NonNull Throwable throwable) throws Exception {
                                            // A SocketTimeoutException or the null-body case is
                                            // retried only while the attempt count is below 3,
                                            // which allows at most two retries. Any other error
                                            // goes to onError.
                                            return ((throwable instanceof SocketTimeoutException) || ("Response body is null".equals(throwable.getMessage()))) && (retryCount < 3);
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new DisposableSingleObserver<RedemCodeWrapper>() {
                                        @Override
                                        public void onSuccess(RedemCodeWrapper initContentResponse) {
                                            // The dialog may already be gone when the download
                                            // finishes, so it is dismissed only if it still
                                            // exists.
                                            if(getDialog() != null){
                                                getDialog().dismiss();
                                            }
                                            // context was captured in onCreateView; without it, or
                                            // once that activity is destroyed, no alert is shown.
                                            if (context != null && !((Activity) context).isDestroyed()) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                                        new ContextThemeWrapper(context, R.style.AppCompatAlertDialogStyle));
                                                String title;
                                                String message;
                                                // If either date is present, a dated message is
                                                // built; if both are null, the alert shows the book
                                                // title with the plain "successfully added" text.
                                                if (initContentResponse.getEndDateString() != null || initContentResponse.getStartDateString() != null) {
                                                    // Both dates are formatted by AdapterUtils.setDate
                                                    // before they go into the message.
                                                    String date = AdapterUtils.setDate(initContentResponse.getEndDateString());
                                                    String startDate = AdapterUtils.setDate(initContentResponse.getStartDateString());
                                                    if (!Objects.equals(codeType, context.getResources().getString(R.string.redeem_code))) {
                                                        // The title uses the book's raw title, so
                                                        // surrounding quotes stripped for the dialog label
                                                        // are kept here.
                                                        title = String.format("%s %s", book.getTitle(), context.getString(R.string.successfully_renewed));
                                                    } else {
                                                        title = String.format("%s %s", book.getTitle(), context.getString(R.string.successfully_added));
                                                    }
                                                    // A start date after today gives a "from start until
                                                    // end" message; otherwise only the end date is
                                                    // shown.
                                                    if (AdapterUtils.isStartDateAfterToday(initContentResponse.getStartDateString())) {
                                                        if (!Objects.equals(codeType, context.getResources().getString(R.string.redeem_code))) {
                                                            message = String.format(context.getString(R.string.successfully_renewed_from), startDate, date);
                                                        } else {
                                                            message = String.format(context.getString(R.string.successfully_added_from), startDate, date);
                                                        }
                                                    } else {
                                                        if (!Objects.equals(codeType, context.getResources().getString(R.string.redeem_code))) {
                                                            message = String.format(context.getString(R.string.successfully_renewed_until), date);
                                                        } else {
                                                            message = String.format(context.getString(R.string.successfully_added_until), date);
                                                        }
                                                    }

                                                } else {
                                                    message = context.getString(R.string.successfully_added);
                                                    title = book.getTitle();
                                                }
                                                builder.setTitle(title);
                                                builder.setMessage(message);
                                                builder.setCancelable(true);
                                                builder.setPositiveButton(context.getString(R.string.ok),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                                // OK opens BooksActivity with CLEAR_TOP, which
                                                                // removes any activities above an existing
                                                                // BooksActivity instance.
                                                                Intent intent = new Intent(context, BooksActivity.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                context.startActivity(intent);
                                                            }
                                                        });
                                                builder.create().show();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // A failed content download, including one that ran
                                            // out of retries, is only logged: the dialog stays
                                            // open and the redeem button stays disabled.
                                            Timber.e(e);
                                        }
                                    });
                        }else{
                            // The error views are touched only while the dialog exists; the server
                            // message is shown and redeem is enabled again so a new code can be
                            // tried.
                            if(getDialog() != null) {
                                error.setVisibility(View.VISIBLE);
                                errorMessage.setText(redeemResult.getErrorMessage());
                                codeError.setVisibility(View.VISIBLE);
                                redeem.setEnabled(true);
                            }
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed redeem request, or an exception thrown while mapping its
                        // response, shows the generic error and enables redeem again.
                        Timber.e(e);
                        if(getDialog() != null) {
                            error.setVisibility(View.VISIBLE);
                            errorMessage.setText(context.getResources().getString(R.string.something_wrong));
                            codeError.setVisibility(View.VISIBLE);
                            redeem.setEnabled(true);
                        }
                    }
                });
    }
}
