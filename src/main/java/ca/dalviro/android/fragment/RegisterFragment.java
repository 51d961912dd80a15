/*
 * Hosts a sign-up form that validates five inputs locally, posts them to a registration endpoint
 * through Retrofit, and on success stores the returned session and downloads the account's initial
 * content before opening the books screen. attemptRegister drives the flow: it shows a blocking
 * progress dialog and disables the create button, then either restores both on a validation
 * failure or hands off to registerUser, whose success path chains into downloadInitialContent.
 * Each terminal path of that chain re-enables the button and dismisses the dialog. The RxJava
 * download is held in a CompositeDisposable that is cleared when the view is destroyed, and a
 * shared action-mode callback handles only cut and copy on the text fields.
 */
package ca.dalviro.android.fragment;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;
import ca.dalviro.android.data.LoginRestClient;
import ca.dalviro.android.db.DatabaseHelper;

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
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class RegisterFragment extends Fragment {

    private AutoCompleteTextView firstName;
    private AutoCompleteTextView lastName, emailEdit;
    private EditText passwordEdit, confirmPasswordEdit;
    private ImageView firstNameError, lastNameError, emailError, passwordError, confirmPasswordError;
    private RelativeLayout errorLayout;
    private TextView errorMessage, createAccount, login;
    private ProgressDialog progressDialog;
    private ActionMode mActionMode;
    private CompositeDisposable compositeDisposable;
    private LinearLayout content;
    /**
     * Overwritten with the token from a successful registration response; the session manager
     * receives its own copy of the same value.
     */
    private String accessToken = "";
    /**
     * Set only while the fragment is attached to a HomeActivity, so any other host leaves it null
     * and onCreateView skips the callback.
     */
    private Listener listener = null;

    public interface Listener {
        void onCreateViewRegisterFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes HomeActivity implements Listener; the instanceof check only guards
        // which host gets cast.
        if (context instanceof HomeActivity) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment never calls back into an activity that may be gone.
        listener = null;
    }

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_register, container, false);

        // Recreated on each view creation, matching onDestroyView, which clears the previous
        // instance.
        compositeDisposable = new CompositeDisposable();

        // Set up the register form.
        firstName = view.findViewById(R.id.firstName);
        lastName = view.findViewById(R.id.lastName);
        emailEdit = view.findViewById(R.id.emailEdit);
        passwordEdit = view.findViewById(R.id.passwordEdit);
        confirmPasswordEdit = view.findViewById(R.id.confirmPassword);
        createAccount = view.findViewById(R.id.createAccount);
        firstNameError = view.findViewById(R.id.firstName_error);
        lastNameError = view.findViewById(R.id.lastName_error);
        emailError = view.findViewById(R.id.email_error);
        passwordError = view.findViewById(R.id.password_error);
        confirmPasswordError = view.findViewById(R.id.confirmPassword_error);
        errorLayout = view.findViewById(R.id.error_register);
        errorMessage = view.findViewById(R.id.error_message);
        login = view.findViewById(R.id.login_link);
        content = view.findViewById(R.id.main_content);
        // Makes the error banner non-clickable so taps on it do nothing.
        errorLayout.setClickable(false);

        if (listener != null) {
            listener.onCreateViewRegisterFragment();
        }

        // Set the default font for all text fields
        firstName.setTypeface(Typeface.DEFAULT);
        lastName.setTypeface(Typeface.DEFAULT);
        emailEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        confirmPasswordEdit.setTypeface(Typeface.DEFAULT);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentLogin = new Intent(getActivity(), HomeActivity.class);
                // Tells HomeActivity the login screen was opened from registration; the extra key
                // and value must match what that activity reads.
                intentLogin.putExtra("login", "register");
                startActivity(intentLogin);
            }
        });

        // Starts the form in a ready state: the button is usable and any leftover dialog from an
        // earlier view is dismissed.
        createAccount.setEnabled(true);
        dismissProgress();
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });

        // Each field gets its own callback instance, but all of them share this fragment's fields
        // and handle cut and copy the same way.
        firstName.setCustomSelectionActionModeCallback(new CustomActionModeCallback());
        lastName.setCustomSelectionActionModeCallback(new CustomActionModeCallback());
        emailEdit.setCustomSelectionActionModeCallback(new CustomActionModeCallback());
        passwordEdit.setCustomSelectionActionModeCallback(new CustomActionModeCallback());
        confirmPasswordEdit.setCustomSelectionActionModeCallback(new CustomActionModeCallback());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the dialog before the view goes away so it does not outlive the window it was
        // shown in.
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissProgress();
        }
        if (compositeDisposable != null) {
            // Disposes a pending initial-content download so its observer cannot touch views of a
            // destroyed layout; clear keeps the container reusable.
            compositeDisposable.clear();
        }
    }

    public void attemptRegister() {

        // Shown before validation and disabled with the button so a second tap cannot start a
        // parallel registration; the failure branch at the end undoes both.
        showProgress(getActivity());

        createAccount.setEnabled(false);

        // Store values at the time of the register attempt.
        String firstNameStr = firstName.getText().toString();
        String lastNameStr = lastName.getText().toString();
        String emailStr = emailEdit.getText().toString();
        String passwordStr = passwordEdit.getText().toString();
        String confirmPasswordStr = confirmPasswordEdit.getText().toString();

        // fieldErrors marks an empty input; valueErrors marks a filled but rejected value. Value
        // checks run only when no field is empty.
        boolean valueErrors = false;
        boolean fieldErrors = false;

        // Check if we have all the necessary fields
        if (TextUtils.isEmpty(firstNameStr)) {
            errorLayout.setVisibility(View.VISIBLE);
            errorMessage.setText(getResources().getString(R.string.missing_fields));
            firstNameError.setVisibility(View.VISIBLE);
            fieldErrors = true;
        } else {
            // Each non-empty field hides the banner, which could hide it after an earlier empty
            // field showed it; the line after these checks sets the final visibility from
            // fieldErrors.
            errorLayout.setVisibility(View.GONE);
            firstNameError.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(lastNameStr)) {
            errorLayout.setVisibility(View.VISIBLE);
            errorMessage.setText(getResources().getString(R.string.missing_fields));
            lastNameError.setVisibility(View.VISIBLE);
            fieldErrors = true;
        } else {
            errorLayout.setVisibility(View.GONE);
            lastNameError.setVisibility(View.GONE);
        }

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
            errorLayout.setVisibility(View.GONE);
            passwordError.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(confirmPasswordStr)) {
            errorLayout.setVisibility(View.VISIBLE);
            errorMessage.setText(getResources().getString(R.string.missing_fields));
            confirmPasswordError.setVisibility(View.VISIBLE);
            fieldErrors = true;
        } else {
            errorLayout.setVisibility(View.GONE);
            confirmPasswordError.setVisibility(View.GONE);
        }
        errorLayout.setVisibility(fieldErrors ? View.VISIBLE : View.GONE);

        if (!fieldErrors) {
            // Checks run in a fixed order and stop at the first failure: mismatch, then length,
            // then email. For example, "abc12" typed in both password fields passes the match
            // check but fails the six-character rule.
            if (!passwordStr.equals(confirmPasswordStr)) {
                errorLayout.setVisibility(View.VISIBLE);
                errorMessage.setText(getResources().getString(R.string.passwords_dont_match));
                valueErrors = true;
            } else if (!isPasswordValid(passwordStr)) {
                errorLayout.setVisibility(View.VISIBLE);
                errorMessage.setText(getResources().getString(R.string.pass_six_letters));
                passwordError.setVisibility(View.VISIBLE);
                valueErrors = true;
            } else if (!isEmailValid(emailStr)) {
                errorLayout.setVisibility(View.VISIBLE);
                errorMessage.setText(getResources().getString(R.string.invalid_login_fields));
                emailError.setVisibility(View.VISIBLE);
                valueErrors = true;
            }
        }

        if (!fieldErrors && !valueErrors) {
            // Validation passed, so the button stays disabled and the dialog stays up until
            // registerUser or the download reports back.
            registerUser(emailStr, passwordStr, confirmPasswordStr, firstNameStr, lastNameStr);
        } else {
            createAccount.setEnabled(true);
            dismissProgress();
        }
    }

    private boolean isEmailValid(String email) {
        String regex = Patterns.EMAIL_ADDRESS.pattern();
        // String.matches must match the whole input, so a stray leading or trailing space makes
        // the address invalid.
        if (email.matches(regex)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isPasswordValid(String password) {
        // Counts characters only; any six characters, spaces included, are accepted.
        return password.length() >= 6;
    }

    public void registerUser(String email, String password, String repeatPassword, String firstName, String lastName) {
        // Sends both password fields to the server, which may check them again; the call runs
        // asynchronously and its callbacks arrive on the main thread.
        Call<JsonObject> call = LoginRestClient.getInstance().service.registerUser(email, password, repeatPassword, firstName, lastName);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit returns a null body for unsuccessful HTTP statuses, so that case falls
                // to the generic retry toast below.
                JsonObject registerResponseObject = response.body();
                if (registerResponseObject != null) {
                    // The response body carries the access token, so it is not logged
                    Log.d("res_register", "Register response received");
                    // Expects an Errors object with a Messages array in every successful body; a
                    // non-empty array means the server rejected the registration.
                    JsonObject errorObject = registerResponseObject.getAsJsonObject("Errors");
                    JsonArray errors = errorObject.getAsJsonArray("Messages");
                    if (errors.size() > 0) {
                        String errorMessageStr = errors.get(0).toString();
                        // Gson's toString on a JSON string keeps the surrounding quotes, so this
                        // strips the first and last characters; a message serialised as "\"Name
                        // taken\"" becomes Name taken.
                        errorMessageStr = errorMessageStr.substring(1, errorMessageStr.length() - 1);
                        errorLayout.setVisibility(View.VISIBLE);
                        errorMessage.setText(errorMessageStr);
                        createAccount.setEnabled(true);
                        dismissProgress();
                    } else {
                        JsonObject resultObject = registerResponseObject.getAsJsonObject("Result");
                        accessToken = resultObject.get("access_token").getAsString();
                        int userId = resultObject.get("userId").getAsInt();

                        // The session must hold the token before the download starts, because the
                        // database save reads the access token back from the session manager.
                        CSA.getInstance().mSessionManager.createLoginSession(resultObject.get("userId").getAsInt(),
                                resultObject.get("access_token").getAsString());
                        // The plain password is passed on so it can be stored with the user row;
                        // the button stays disabled until the download finishes.
                        downloadInitialContent(userId, password);

                    }
                } else if (getActivity() != null) {
                    // Reached only when the body is null and the fragment is still attached.
                    Toast.makeText(getActivity(), getString(R.string.please_try), Toast.LENGTH_LONG).show();
                    createAccount.setEnabled(true);
                    dismissProgress();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Timber.e(t);
                // Without an attached activity, getString and Toast would fail, so the error is
                // only logged.
                if (getActivity() == null) {
                    return;
                }

                String errorMessage = getString(R.string.please_try);
                // SocketTimeoutException is itself an IOException, so a timeout first takes the
                // offline message and is then narrowed to server-unavailable; other throwables
                // keep the generic message.
                if (t instanceof IOException) {
                    errorMessage = getString(R.string.no_internet_connection);

                    if (t instanceof SocketTimeoutException) {
                        errorMessage = getString(R.string.server_not_available);
                    }
                }

                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                createAccount.setEnabled(true);
                dismissProgress();
            }
        });
    }

    public void downloadInitialContent(int userId, String password) {
        // The map step, including the database write, runs on the io scheduler; only the observer
        // callbacks switch to the main thread.
        final Disposable disposable = CSA.getInstance().mApiClient.downloadInitialContentSingle()
                .subscribeOn(Schedulers.io())
                .map(new Function<JsonObject, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull JsonObject jsonObject) throws Exception {
                        if (jsonObject == null) {
                            // This exact message is matched by the retry predicate below, so
                            // changing the text here silently stops null bodies from being
                            // retried.
                            throw new IllegalStateException("Response body is null");
                        }
                        JsonObject jsonObjectResult = jsonObject.getAsJsonObject("Result");
                        JsonObject userInfo = jsonObjectResult.getAsJsonObject("Account");
                        int accountId = userInfo.get("AccountId").getAsInt();
                        int accountApplicationId = jsonObjectResult.get("AccountApplicationId").getAsInt();
                        // Account ids are stored in the session before the user row is written; if
                        // parsing fails later in this method, these values stay set.
                        CSA.getInstance().mSessionManager.setAccountId(accountId);
                        CSA.getInstance().mSessionManager.setAccountApplicationId(accountApplicationId);

                        // Produces a second-precision UTC timestamp in yyyy-MM-dd'T'HH:mm:ss form
                        // with no zone suffix, saved as the user row's time value.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String currentTime = sdf.format(new Date());

                        // Null JSON values for font size, colours and page view fall back to the
                        // fixed defaults shown; a missing key, unlike a JSON null, would throw on
                        // get(...).isJsonNull.
                        DatabaseHelper.getInstance(getActivity().getApplicationContext())
                                .saveUserFromInitialContent(userId,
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

                        // The register extra set to true lets BooksActivity know it was opened
                        // right after sign-up.
                        Intent intentBooks = new Intent(getActivity(), BooksActivity.class);
                        intentBooks.putExtra("register", true);
                        startActivity(intentBooks);
                        // Re-enabled after starting the next activity so the form is usable if the
                        // user navigates back.
                        createAccount.setEnabled(true);
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable t) {
                        Timber.e(t);

                        if (getActivity() == null) {
                            return;
                        }

                        String errorMessage = getString(R.string.please_try);
                        // Same message choice as registerUser's onFailure: a timeout gives
                        // server-unavailable, other IO errors give no-connection, anything else
                        // the generic retry text.
                        if (t instanceof IOException) {
                            errorMessage = getString(R.string.no_internet_connection);

                            if (t instanceof SocketTimeoutException) {
                                errorMessage = getString(R.string.server_not_available);
                            }
                        }

                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        createAccount.setEnabled(true);
                        dismissProgress();
                    }
                });
        // Tracked so onDestroyView can dispose the download; the registration Call itself is not
        // added here.
        compositeDisposable.add(disposable);
    }

    private void showProgress(Context activity) {
        // Any dialog still showing is dismissed first, so at most one dialog is kept in
        // progressDialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissProgress();
        }
        progressDialog = new ProgressDialog(activity);
        // Not cancelable, so the user cannot dismiss it with back while a request is in flight;
        // only dismissProgress removes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading)+ ". "
                + getResources().getString(R.string.pls_wait));

        // Showing a dialog on a finishing activity would fail, so the dialog is created but left
        // hidden in that case.
        if (!getActivity().isFinishing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling makes repeat calls no-ops, which matters because several callbacks and
            // onDestroyView may each call this.
            progressDialog = null;
        }
    }

    //el callback pentru meniul de actionMode
    private class CustomActionModeCallback implements ActionMode.Callback {

        /**
         * Returning true lets the action mode start; the menu itself is built in
         * onPrepareActionMode.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Replaces the system menu with the custom_selection items, then removes the share,
            // select-all and text-mode items that system menus use.
            menu.clear();
            mode.getMenuInflater().inflate(R.menu.custom_selection, menu);
            menu.removeItem(android.R.id.shareText);
            menu.removeItem(android.R.id.selectAll);
            menu.removeItem(android.R.id.selectTextMode);
            return false;
        }

        public void cut(TextView cView) {
            // Selection ends can be reversed when dragged backwards, so min and max give the
            // substring bounds; for example, start 5 and end 2 give substring(2, 5).
            int with_text_start = cView.getSelectionStart();
            int with_text_end = cView.getSelectionEnd();
            CharSequence selected = cView.getText().toString().substring(Math.min(with_text_start, with_text_end), Math.max(with_text_start, with_text_end));
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("data", selected);
            clipboard.setPrimaryClip(clip);
            // After copying the selection to the clipboard, the whole field is cleared, not only
            // the selected part.
            cView.setText("");

        }

        /**
         * Same selection logic as cut, but the field's text is left unchanged.
         */
        public void copy(TextView cView) {
            int with_text_start = cView.getSelectionStart();
            int with_text_end = cView.getSelectionEnd();
            CharSequence selected = cView.getText().toString().substring(Math.min(with_text_start, with_text_end), Math.max(with_text_start, with_text_end));

            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("data", selected);
            clipboard.setPrimaryClip(clip);

        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.cut:
                    // The field to act on is chosen by focus; if none of the first four fields has
                    // focus, confirmPasswordEdit is used.
                    if (firstName.isFocused())
                        cut(firstName);
                    else if (lastName.isFocused())
                        cut(lastName);
                    else if (emailEdit.isFocused())
                        cut(emailEdit);
                    else if (passwordEdit.isFocused())
                        cut(passwordEdit);
                    else
                        cut(confirmPasswordEdit);
                    return true;
                case R.id.copy:
                    if (firstName.isFocused())
                        copy(firstName);
                    else if (lastName.isFocused())
                        copy(lastName);
                    else if (emailEdit.isFocused())
                        copy(emailEdit);
                    else if (passwordEdit.isFocused())
                        copy(passwordEdit);
                    else
                        copy(confirmPasswordEdit);
                    return true;
                default:
                    break;
            }
            // Items other than cut and copy return false and are not handled here.
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets the stored action mode when the selection menu closes.
            mActionMode = null;
        }
    }
}
