package ca.dalviro.android.model;

/**
 * Whether My Books shows the expired filter, and how many newly expired books there are.
 */
public class ExpiredModel {
    private boolean showExpiredFilter;
    private int numOfNewExpired;

    public ExpiredModel(boolean showExpiredFilter, int numOfNewExpired) {
        this.showExpiredFilter = showExpiredFilter;
        this.numOfNewExpired = numOfNewExpired;
    }

    public boolean isShowExpiredFilter() {
        return showExpiredFilter;
    }

    public int getNumOfNewExpired() {
        return numOfNewExpired;
    }
}
