package ca.dalviro.android.download;

/**
 * EventBus event carrying the message of a failed download.
 */
public class ErrorMessageEvent {

    private final String errorMessage;

    public ErrorMessageEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
