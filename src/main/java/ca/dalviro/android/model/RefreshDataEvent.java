package ca.dalviro.android.model;

/**
 * Event asking the book lists to reload (type 0) or to show a search text (type 1).
 */
public class RefreshDataEvent {
    private int type;
    private String message;

    public RefreshDataEvent(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
