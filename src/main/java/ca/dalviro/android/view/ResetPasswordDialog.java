/*
 * Shows a dialog that asks for an email address and requests a password-reset link for it from the
 * API client. onCreateView binds the views and wires the send and cancel buttons. resetPassword
 * checks first for empty input and then for a well-formed address, and only when both checks pass
 * does it enqueue the Retrofit call. On a response with zero errors the dialog closes and a toast
 * confirms the email was sent. A server message equal to the email_not_exist string is shown
 * inline, and a network failure shows a prompt to try again.
 */
package ca.dalviro.android.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.CSA;
import ca.dalviro.android.R;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordDialog extends DialogFragment {
    private AutoCompleteTextView email;
    private TextView sendLink, cancel, errorMessage;
    private ImageView emailError;
    private RelativeLayout errorLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.reset_password_popup, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        email = v.findViewById(R.id.email_reset);
        sendLink = v.findViewById(R.id.link);
        cancel = v.findViewById(R.id.cancel);
        emailError = v.findViewById(R.id.email_error);
        errorLayout = v.findViewById(R.id.error);
        errorMessage = v.findViewById(R.id.error_message);

        sendLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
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

    private void resetPassword() {
        // This local flag shadows the cancel button field within this method; once it is set, the
        // later checks and the request are skipped.
        boolean cancel = false;
        final String emailString = email.getText().toString();

        if (TextUtils.isEmpty(emailString)) {
            errorLayout.setVisibility(View.VISIBLE);
            emailError.setVisibility(View.VISIBLE);
            errorMessage.setText(getResources().getString(R.string.missing_fields));
            cancel = true;
        } else {
            errorLayout.setVisibility(View.GONE);
            emailError.setVisibility(View.GONE);
        }

        if (!cancel) {
            // Runs only when the field is non-empty, so the message shown is the missing-fields
            // one or the invalid-address one, never both.
            if (!isEmailValid(emailString)) {
                errorLayout.setVisibility(View.VISIBLE);
                errorMessage.setText(getResources().getString(R.string.invalid_login_fields));
                emailError.setVisibility(View.VISIBLE);
                cancel = true;
            } else {
                errorLayout.setVisibility(View.GONE);
                emailError.setVisibility(View.GONE);
            }
        }
        if(!cancel) {
            CSA.getInstance().mApiClient.resetPassword(emailString).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response != null) {

                        // The callback returns here without changing the views.
                        JsonObject responseJson = response.body();
                        // No body on unsuccessful HTTP responses
                        if (responseJson == null) {
                            return;
                        }
                        // The body must contain Errors.ErrorsNumber; a missing key makes this line
                        // throw inside the callback.
                        Integer errors = responseJson.getAsJsonObject("Errors").get("ErrorsNumber").getAsInt();
                        if (errors == 0) {
                            errorLayout.setVisibility(View.GONE);
                            emailError.setVisibility(View.GONE);
                            if(getDialog() != null){
                                getDialog().dismiss();
                            }
                            if(getActivity()!= null){
                                Toast.makeText(getActivity(),getResources().getString(R.string.email_sent),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errorMessageString = responseJson.getAsJsonObject("Errors").get("MessagesString").getAsString();
                            // Only a message that matches the localized email_not_exist string is
                            // shown; any other server message leaves the views unchanged.
                            if (getActivity() != null && errorMessageString.equals(getResources().getString(R.string.email_not_exist))) {
                                errorLayout.setVisibility(View.VISIBLE);
                                errorMessage.setText(getResources().getString(R.string.email_not_exist));
                                emailError.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.d("onFailure", t.toString());
                    // Views are updated only while the fragment is attached to an activity.
                    if (getActivity() != null) {
                        errorLayout.setVisibility(View.VISIBLE);
                        errorMessage.setText(getResources().getString(R.string.please_try));
                    }
                }
            });
        }

    }

    private boolean isEmailValid(String email) {
        String expression = Patterns.EMAIL_ADDRESS.pattern();
        if (email.matches(expression)) {

            return true;
        } else {
            return false;
        }

    }

}
