/*
 * Lets a signed-in user change their password through a form with current, new and confirmation
 * fields. A tap on the change button runs local validation, which first hides the error banner and
 * the per-field icons and then shows them again for any failure. Only input that passes every
 * check is sent through the shared API client. The asynchronous response either shows the first
 * message the server returns, or stores the new password in the local database, shows a success
 * banner and reopens the home screen two seconds later. Each password field also gets a custom
 * selection menu whose cut and copy entries are handled here.
 */
package ca.dalviro.android.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;
import ca.dalviro.android.db.DatabaseHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePassword extends Fragment{

    private AutoCompleteTextView oldPassword;
    private AutoCompleteTextView newPassword;
    private AutoCompleteTextView  confirmPassword;
    private TextView changePassword;
    /**
     * Per-field error icons, hidden at the start of each attempt and shown beside whichever field
     * failed.
     */
    private ImageView oldPasswordError;
    private ImageView newPasswordEror;
    private ImageView confirmPasswordError;
    /**
     * One banner serves all validation and server errors, and errorMessage keeps only the last
     * text set, so several empty fields still show a single missing-fields message.
     */
    private RelativeLayout errorLayout;
    private TextView errorMessage;
    private RelativeLayout successLayout;
    private TextView successMessage;

    public static ChangePassword newInstance()
    {
        return new ChangePassword();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.change_password_fragment, container, false);

        oldPassword = view.findViewById(R.id.current_password);
        newPassword = view.findViewById(R.id.new_password);
        confirmPassword = view.findViewById(R.id.confirm_new_pass);
        changePassword = view.findViewById(R.id.change_password);
        oldPasswordError = view.findViewById(R.id.current_password_error);
        newPasswordEror = view.findViewById(R.id.new_password_error);
        confirmPasswordError = view.findViewById(R.id.confirm_password_error);
        errorLayout = view.findViewById(R.id.error);
        errorMessage = view.findViewById(R.id.error_message);
        successLayout = view.findViewById(R.id.success);
        successMessage = view.findViewById(R.id.success_message);

        // Gives all three inputs the platform default face so they render with the same typeface.
        Typeface typeface = Typeface.DEFAULT;
        oldPassword.setTypeface(typeface);
        newPassword.setTypeface(typeface);
        confirmPassword.setTypeface(typeface);

        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptToChangePassword();
            }
        });

        // Each field gets its own callback instance, but the callback picks the field to act on by
        // focus, not by which instance fired.
        oldPassword.setCustomSelectionActionModeCallback(new CustomActionModeCallback());
        newPassword.setCustomSelectionActionModeCallback(new CustomActionModeCallback());
        confirmPassword.setCustomSelectionActionModeCallback(new CustomActionModeCallback());

        return view;
    }

    /**
     * Checks run in order: empty fields first, where all three are tested so each empty one gets
     * its icon, then the match, then the length. Once cancel is set, later checks are skipped, so
     * only the first failure's message is shown. Example: old "abc", new "abc12", confirm "abc12"
     * passes the empty and match checks but fails the length check (5 < 6), so the six-letter
     * message appears with the icon on the new field.
     */
    public void attemptToChangePassword()
    {
        boolean cancel = false;

        // Store values at the time of the password change attempt.
        String old_password = oldPassword.getText().toString();
        String new_password = newPassword.getText().toString();
        String confirm_password = confirmPassword.getText().toString();

        // Clearing first stops a corrected form from keeping stale icons; the success banner is
        // not touched here.
        errorLayout.setVisibility(View.GONE);
        oldPasswordError.setVisibility(View.GONE);
        newPasswordEror.setVisibility(View.GONE);
        confirmPasswordError.setVisibility(View.GONE);

        if (TextUtils.isEmpty(old_password)) {
            errorLayout.setVisibility(View.VISIBLE);
            oldPasswordError.setVisibility(View.VISIBLE);

            errorMessage.setText(getResources().getString(R.string.missing_fields));
            cancel = true;
        }

        if (TextUtils.isEmpty(new_password)) {
            errorLayout.setVisibility(View.VISIBLE);
            newPasswordEror.setVisibility(View.VISIBLE);

            errorMessage.setText(getResources().getString(R.string.missing_fields));
            cancel = true;
        }

        if(TextUtils.isEmpty(confirm_password)){
            errorLayout.setVisibility(View.VISIBLE);
            confirmPasswordError.setVisibility(View.VISIBLE);

            errorMessage.setText(getResources().getString(R.string.missing_fields));
            cancel = true;
        }

        // The match is tested before length, so two short passwords that differ report a mismatch
        // rather than a length error, and no field icon is shown for it.
        if(!cancel && !new_password.equals(confirm_password)) {
            cancel = true;

            errorLayout.setVisibility(View.VISIBLE);
            errorMessage.setText(getResources().getString(R.string.passwords_dont_match));
        }

        if (!cancel && !isPasswordValid(new_password)) {
            cancel = true;
            errorLayout.setVisibility(View.VISIBLE);
            newPasswordEror.setVisibility(View.VISIBLE);

            errorMessage.setText(getResources().getString(R.string.pass_six_letters));
        }

        if (!cancel && !isPasswordValid(confirm_password)) {
            cancel = true;
            errorLayout.setVisibility(View.VISIBLE);
            confirmPasswordError.setVisibility(View.VISIBLE);

            errorMessage.setText(getResources().getString(R.string.pass_six_letters));
        }

        if (!cancel) {
            changePassword(old_password, new_password, confirm_password);
        }
    }

    /**
     * Only the length is tested: six or more characters of any kind, so "abcdef" passes and
     * "abcde" fails.
     */
    private boolean isPasswordValid(String password)
    {
        return password.length() >= 6;
    }

    /**
     * Retrofit's enqueue runs the request off the main thread and, on Android, delivers onResponse
     * or onFailure on the main thread, so the callbacks below can update this fragment's views
     * directly.
     */
    public void changePassword(String old_password, String new_password, String confirm_password)
    {
        Call<JsonObject> call = CSA.getInstance().mApiClient.changePassword(old_password, new_password, confirm_password);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Non-2xx responses and empty bodies produce no visible change; only a parsed body
                // is inspected.
                if(response.isSuccessful())
                {
                    JsonObject response_object = response.body();

                    if(response_object != null){
                        Log.d("res_change", response_object.toString());

                        // The server reports rejection inside a successful response: a non-empty
                        // Errors.Messages array means the change was refused, and an empty one
                        // means it succeeded.
                        JsonObject errors = response_object.getAsJsonObject("Errors");
                        JsonArray messages = errors.getAsJsonArray("Messages");

                        if(messages.size() > 0){

                            // Strip the surrounding quotes of the JSON string
                            String message = messages.get(0).toString();
                            message = message.substring(1, message.length() - 1);

                            Log.d("MESSAGE", message);

                            // Only the first message is shown, and the icon goes on the
                            // current-password field.
                            errorLayout.setVisibility(View.VISIBLE);
                            errorMessage.setText(message);
                            oldPasswordError.setVisibility(View.VISIBLE);


                        }else{
                            // Keeps the locally stored credential for the session's user in step
                            // with the server once it has confirmed the change.
                            DatabaseHelper.getInstance(CSA.getInstance()).updatePasswordHash(
                                    CSA.getInstance().mSessionManager.getUserId(), new_password);
                            errorLayout.setVisibility(View.GONE);
                            successLayout.setVisibility(View.VISIBLE);
                            // getResources needs an attached fragment, hence the activity check
                            // before setting the text.
                            if(getActivity() != null)
                                successMessage.setText(getResources().getString(R.string.successfully_changed_password));

                            // The Handler is bound to the looper of the thread running this
                            // callback. After 2000 ms it opens HomeActivity and finishes the
                            // current activity, unless the fragment has been detached in the
                            // meantime.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if(getActivity() != null) {
                                        Intent mainIntent = new Intent(getActivity(), HomeActivity.class);
                                        getActivity().startActivity(mainIntent);
                                        getActivity().finish();
                                    }
                                }
                            }, 2000);
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Prefers the cause's message. If any piece is missing (no throwable, no cause or
                // a null message), it falls back to the timeout text, so an error with no cause
                // always shows "Connection timed out."
                String errorMessage = t != null && t.getCause() != null && t.getCause().getMessage() != null ? t.getCause().getMessage()
                        : "Connection timed out.";
                Log.e("onFailure %s", errorMessage);

                // Toasts need a context, so nothing is shown once the fragment has lost its
                // activity.
                if(getActivity() != null)
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Replaces the text-selection menu on the password fields with the entries from
     * custom_selection and removes the share and select-mode items.
     */
    private class CustomActionModeCallback implements ActionMode.Callback
    {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Clearing first drops the system entries before the custom menu is inflated into the
            // same Menu.
            menu.clear();

            mode.getMenuInflater().inflate(R.menu.custom_selection, menu);

            menu.removeItem(android.R.id.shareText);
            menu.removeItem(android.R.id.selectTextMode);
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

        /**
         * Acts on whichever of the three fields has focus. Returning true marks cut and copy as
         * handled, and any other item falls through to false.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {

            switch (item.getItemId()) {
                case R.id.cut:
                    if(oldPassword.isFocused())
                        cut(oldPassword);
                    else if(newPassword.isFocused())
                        cut(newPassword);
                    else if(confirmPassword.isFocused())
                        cut(confirmPassword);
                    return true;

                case R.id.copy:
                    if(oldPassword.isFocused())
                        copy(oldPassword);
                    else if(newPassword.isFocused())
                        copy(newPassword);
                    else if(confirmPassword.isFocused())
                        copy(confirmPassword);
                    return true;

                default:
                    break;
            }
            return false;
        }

        public void cut(TextView textView){
            // The selection start can be past the end when the user drags backwards, hence
            // min/max: start 5, end 2 takes characters 2 to 4.
            int start = textView.getSelectionStart();
            int end = textView.getSelectionEnd();
            String copiedText = textView.getText().toString().substring(Math.min(start, end), Math.max(start, end));

            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("data", copiedText);
            clipboard.setPrimaryClip(clip);

            // Empties the whole field after the clip is set, not just the selected range.
            textView.setText("");
        }

        /**
         * Same clipboard step as cut, but the field's text is left as it was.
         */
        public void copy(TextView textView){
            int start = textView.getSelectionStart();
            int end = textView.getSelectionEnd();
            String copiedText = textView.getText().toString().substring(Math.min(start, end), Math.max(start, end));

            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("data", copiedText);
            clipboard.setPrimaryClip(clip);
        }
    }

}
