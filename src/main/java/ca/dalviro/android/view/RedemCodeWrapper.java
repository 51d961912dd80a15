package ca.dalviro.android.view;

/**
 * Outcome of a code redeem: the access dates on success, or the error message to show.
 */
class RedemCodeWrapper {

    private String startDateString;
    private String endDateString;
    private String errorMessage;

    RedemCodeWrapper(String startDateString, String endDateString, String errorMessage) {
        this.startDateString = startDateString;
        this.endDateString = endDateString;
        this.errorMessage = errorMessage;
    }

    String getStartDateString() {
        return startDateString;
    }

    String getEndDateString() {
        return endDateString;
    }

    String getErrorMessage() {
        return errorMessage;
    }
}
