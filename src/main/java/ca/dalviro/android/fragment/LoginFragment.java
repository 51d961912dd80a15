package ca.dalviro.android.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;
import ca.dalviro.android.data.CheckInternetConnection;
import ca.dalviro.android.data.LoginRestClient;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.utils.service.Constants;
import ca.dalviro.android.utils.service.InitialSyncService;
import ca.dalviro.android.utils.service.SyncHelperMethods;
import ca.dalviro.android.view.ResetPasswordDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Log in form. Online, the server checks the email and password; offline, they are checked
 * against the accounts stored on the device. After a log in the books screen is opened for what
 * the "login for" argument says: nothing (plain log in), "free" or "feature" (with the book's
 * "bookId") or "redeem".
 */
public class LoginFragment extends Fragment {

    private AutoCompleteTextView emailEdit;
    private EditText passwordEdit;
    private ImageView emailError, passwordError;
    private RelativeLayout errorLayout;
    private TextView errorMessage, loginButton, forgotPassword, createAccount;
    private ProgressDialog progressDialog;
    private CompositeDisposable compositeDisposable;
    private String loginFor;
    private int bookId;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginFor = getArguments().getString("login for");
            bookId = getArguments().getInt("bookId", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);

        compositeDisposable = new CompositeDisposable();

        // Set up the login form.
        emailEdit = view.findViewById(R.id.login_email);
        passwordEdit = view.findViewById(R.id.login_password);
        emailError = view.findViewById(R.id.login_email_error);
        passwordError = view.findViewById(R.id.login_password_error);
        errorLayout = view.findViewById(R.id.login_error);
        errorMessage = view.findViewById(R.id.login_error_message);
        loginButton = view.findViewById(R.id.login_button);
        forgotPassword = view.findViewById(R.id.forgot_password_link);
        createAccount = view.findViewById(R.id.create_account_link);
        errorLayout.setClickable(false);

        // Set the default font for all text fields
        emailEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setTypeface(Typeface.DEFAULT);

        // The emails of the accounts already on this device are offered as the user types.
        List<String> emails = new ArrayList<>();
        for (Accounts account : DatabaseHelper.getInstance(getActivity().getApplicationContext()).getAllAccountsForOffline()) {
            if (account.getEmail() != null && !emails.contains(account.getEmail())) {
                emails.add(account.getEmail());
            }
        }
        emailEdit.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, emails));

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ResetPasswordDialog().show(getActivity().getFragmentManager(), "resetPasswordDialog");
            }
        });

        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentRegister = new Intent(getActivity(), HomeActivity.class);
                intentRegister.putExtra("login", "new user");
                startActivity(intentRegister);
            }
        });

        loginButton.setEnabled(true);
        dismissProgress();
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissProgress();
        }
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
    }

    public void attemptLogin() {

        showProgress(getActivity());

        loginButton.setEnabled(false);

        // Store values at the time of the login attempt.
        String emailStr = emailEdit.getText().toString();
        String passwordStr = passwordEdit.getText().toString();

        boolean fieldErrors = false;

        // Check if we have all the necessary fields
        if (TextUtils.isEmpty(emailStr)) {
            errorLayout.setVisibility(View.VISIBLE);
            errorMessage.setText(getResources().getString(R.string.missing_fields));
            emailError.setVisibility(View.VISIBLE);
            fieldErrors = true;
        } else {
            errorLayout.setVisibility(View.GONE);
            emailError.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(passwordStr)) {
            errorLayout.setVisibility(View.VISIBLE);
            errorMessage.setText(getResources().getString(R.string.missing_fields));
            passwordError.setVisibility(View.VISIBLE);
            fieldErrors = true;
        } else {
            passwordError.setVisibility(View.GONE);
        }

        if (!fieldErrors && !isEmailValid(emailStr)) {
            errorLayout.setVisibility(View.VISIBLE);
            errorMessage.setText(getResources().getString(R.string.invalid_login_fields));
            emailError.setVisibility(View.VISIBLE);
            fieldErrors = true;
        }

        if (fieldErrors) {
            loginButton.setEnabled(true);
            dismissProgress();
        } else if (CheckInternetConnection.isConnectedToInternet(getActivity())) {
            loginUser(emailStr, passwordStr);
        } else {
            loginOffline(emailStr, passwordStr);
        }
    }

    private boolean isEmailValid(String email) {
        String regex = Patterns.EMAIL_ADDRESS.pattern();
        if (email.matches(regex)) {
            return true;
        } else {
            return false;
        }
    }

    public void loginUser(String email, final String password) {
        Call<JsonObject> call = LoginRestClient.getInstance().service.login(email, password);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject loginResponseObject = response.body();
                if (loginResponseObject != null) {
                    // The response body carries the access token, so it is not logged
                    Log.d("res_login", "Login response received");
                    JsonObject errorObject = loginResponseObject.getAsJsonObject("Errors");
                    JsonArray errors = errorObject.getAsJsonArray("Messages");
                    if (errors.size() > 0) {
                        String errorMessageStr = errors.get(0).toString();
                        errorMessageStr = errorMessageStr.substring(1, errorMessageStr.length() - 1);
                        errorLayout.setVisibility(View.VISIBLE);
                        errorMessage.setText(errorMessageStr);
                        loginButton.setEnabled(true);
                        dismissProgress();
                    } else {
                        JsonObject resultObject = loginResponseObject.getAsJsonObject("Result");
                        int userId = resultObject.get("userId").getAsInt();

                        CSA.getInstance().mSessionManager.createLoginSession(userId,
                                resultObject.get("access_token").getAsString());
                        downloadInitialContent(userId, password);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.please_try), Toast.LENGTH_LONG).show();
                    loginButton.setEnabled(true);
                    dismissProgress();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Timber.e(t);
                if (getActivity() == null) {
                    return;
                }

                String errorMessage = getString(R.string.please_try);
                if (t instanceof IOException) {
                    errorMessage = getString(R.string.no_internet_connection);

                    if (t instanceof SocketTimeoutException) {
                        errorMessage = getString(R.string.server_not_available);
                    }
                }

                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                loginButton.setEnabled(true);
                dismissProgress();
            }
        });
    }

    /**
     * Offline, the email and password must match an account stored by an earlier online log in;
     * that account's stored id and access token open the session.
     */
    private void loginOffline(String email, String password) {
        Accounts account = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getUserId(email, password);
        if (account.getAccountId() != 0) {
            CSA.getInstance().mSessionManager.createLoginSession(account.getAccountId(), account.getAccessToken());
            loginButton.setEnabled(true);
            dismissProgress();
            openBooks();
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            errorMessage.setText(getResources().getString(R.string.login_offline_failed));
            loginButton.setEnabled(true);
            dismissProgress();
        }
    }

    public void downloadInitialContent(final int userId, final String password) {
        final Disposable disposable = CSA.getInstance().mApiClient.downloadInitialContentSingle()
                .subscribeOn(Schedulers.io())
                .map(new Function<JsonObject, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull JsonObject jsonObject) throws Exception {
                        if (jsonObject == null) {
                            throw new IllegalStateException("Response body is null");
                        }
                        JsonObject jsonObjectResult = jsonObject.getAsJsonObject("Result");
                        JsonObject userInfo = jsonObjectResult.getAsJsonObject("Account");
                        int accountId = userInfo.get("AccountId").getAsInt();
                        int accountApplicationId = jsonObjectResult.get("AccountApplicationId").getAsInt();
                        CSA.getInstance().mSessionManager.setAccountId(accountId);
                        CSA.getInstance().mSessionManager.setAccountApplicationId(accountApplicationId);

                        // The account is stored once, by the first log in on this device.
                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(CSA.getInstance());
                        if (databaseHelper.fetchAccountById(userId).getEmail() == null) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String currentTime = sdf.format(new Date());

                            databaseHelper.saveUserFromInitialContent(userId,
                                    userInfo.get("Email").getAsString(),
                                    userInfo.get("FirstName").getAsString(),
                                    userInfo.get("LastName").getAsString(),
                                    userInfo.get("FontSize").isJsonNull() ? 12 : userInfo.get("FontSize").getAsInt(),
                                    userInfo.get("FontColor").isJsonNull() ? "#000000" : userInfo.get("FontColor").getAsString(),
                                    userInfo.get("BackgroundColor").isJsonNull() ? "#ffffff" : userInfo.get("BackgroundColor").getAsString(),
                                    userInfo.get("PageView").isJsonNull() ? 2 : userInfo.get("PageView").getAsInt(),
                                    CSA.getInstance().mSessionManager.getAccessToken(),
                                    currentTime,
                                    accountApplicationId,
                                    password,
                                    0 //FALSE
                            );
                        }

                        // The account's books, as RedeemCodeDialog stores them from the same answer.
                        JsonArray books = jsonObjectResult.getAsJsonArray("Books");
                        for (int i = 0; books != null && i < books.size(); i++) {
                            JsonObject book = books.get(i).getAsJsonObject();
                            Books bookModel = new Books();
                            bookModel.setTitle(book.get("title").getAsString());
                            bookModel.setDescriptionBook(book.get("description").getAsString());
                            bookModel.setCover(book.get("cover").getAsString());
                            bookModel.setProductId(book.get("ProductId").getAsInt());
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
                            bookModel.setDatePurchased(book.get("datePurchased").getAsString());
                            bookModel.setLastHistoryActivityDate(book.get("lastHistoryActivityDate").isJsonNull() ? "" : book.get("lastHistoryActivityDate").getAsString());
                            if (book.get("fileSize") != null)
                                bookModel.setFileSize(book.get("fileSize").isJsonNull() ? 0 : book.get("fileSize").getAsLong());
                            bookModel.setParent(book.get("parent").isJsonNull() ? "" : book.get("parent").getAsString());
                            SyncHelperMethods.addInitialBook(bookModel, CSA.getInstance());
                        }
                        return true;
                    }
                })
                .retry((retryCount, throwable) -> {
                    if (throwable instanceof SocketTimeoutException) {
                        return retryCount < 3;
                    } else {
                        return "Response body is null".equals(throwable.getMessage()) && retryCount < 3;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if (getActivity() == null) {
                            return;
                        }

                        // The first sync after a log in runs in the foreground service.
                        Intent syncIntent = new Intent(getActivity(), InitialSyncService.class);
                        syncIntent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
                        getActivity().startService(syncIntent);

                        loginButton.setEnabled(true);
                        dismissProgress();
                        openBooks();
                    }

                    @Override
                    public void onError(Throwable t) {
                        Timber.e(t);

                        if (getActivity() == null) {
                            return;
                        }

                        String errorMessage = getString(R.string.please_try);
                        if (t instanceof IOException) {
                            errorMessage = getString(R.string.no_internet_connection);

                            if (t instanceof SocketTimeoutException) {
                                errorMessage = getString(R.string.server_not_available);
                            }
                        }

                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        loginButton.setEnabled(true);
                        dismissProgress();
                    }
                });
        compositeDisposable.add(disposable);
    }

    /**
     * Opens the available books with the extras the books screen reads for this log in: a plain
     * log in lists the books, "free" and "feature" also name the book to download ("bookID"),
     * and "redeem" offers the code dialog for the book posted before the log in.
     */
    private void openBooks() {
        Intent intent = new Intent(getActivity(), BooksActivity.class);
        if ("redeem".equals(loginFor)) {
            intent.putExtra("show redeem", true);
        } else if ("feature".equals(loginFor)) {
            intent.putExtra("show feature", true);
            intent.putExtra("bookID", bookId);
        } else if ("free".equals(loginFor)) {
            intent.putExtra("logged", true);
            intent.putExtra("bookID", bookId);
        } else {
            intent.putExtra("logged", true);
        }
        startActivity(intent);
    }

    private void showProgress(Context activity) {
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissProgress();
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading) + ". "
                + getResources().getString(R.string.pls_wait));

        if (!getActivity().isFinishing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
