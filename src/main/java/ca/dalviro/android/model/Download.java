package ca.dalviro.android.model;

/**
 * Progress of the book download in course (one at a time), posted to the book lists on the
 * EventBus. finished: 0 running, 1 file downloaded, 2 failed or cancelled.
 */
public class Download {
    private static Download instance;

    private int bookId;
    private int progress;
    private int currentFileSize;
    private int totalFileSize;
    private int finished;

    private Download() {
    }

    public static synchronized Download getInstance() {
        if (instance == null) {
            instance = new Download();
        }
        return instance;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(int currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }
}
