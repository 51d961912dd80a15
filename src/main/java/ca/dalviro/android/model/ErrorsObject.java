package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "Errors" part of a server answer: number of errors and their message.
 */
public class ErrorsObject {
    @SerializedName("ErrorsNumber")
    private int errorsNumber;
    @SerializedName("MessagesString")
    private String messagesString;

    public ErrorsObject(int errorsNumber, String messagesString) {
        this.errorsNumber = errorsNumber;
        this.messagesString = messagesString;
    }

    public int getErrorsNumber() {
        return errorsNumber;
    }

    public String getMessagesString() {
        return messagesString;
    }
}
