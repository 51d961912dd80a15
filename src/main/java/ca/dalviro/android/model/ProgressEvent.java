package ca.dalviro.android.model;

/**
 * Event with a message about a book download (shown to the user).
 */
public class ProgressEvent {
    private String message;

    public ProgressEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
