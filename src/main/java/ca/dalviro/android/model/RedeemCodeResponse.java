package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server's answer to a code redemption.
 */
public class RedeemCodeResponse {
    @SerializedName("Errors")
    private ErrorsObject errors;
    @SerializedName("Result")
    private Result result;

    public ErrorsObject getErrors() {
        return errors;
    }


    public Result getResult() {
        return result;
    }

    /**
     * The "Result" part: the user's account codes and the access period the code gave.
     */
    public static class Result {
        @SerializedName("AccountCodes")
        private List<AccountCode> accountCodes;
        @SerializedName("StartDate")
        private String startDate;
        @SerializedName("EndDate")
        private String endDate;

        public List<AccountCode> getAccountCodes() {
            return accountCodes;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }
    }
}
