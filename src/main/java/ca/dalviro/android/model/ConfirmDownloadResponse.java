package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to the confirmation of a finished download.
 */
public class ConfirmDownloadResponse {
    @SerializedName("Errors")
    private ErrorsObject errors;
    @SerializedName("ProductId")
    private int productId;
    @SerializedName("Success")
    private boolean success;

    public ConfirmDownloadResponse(ErrorsObject errors, int productId, boolean success) {
        this.errors = errors;
        this.productId = productId;
        this.success = success;
    }

    public ErrorsObject getErrors() {
        return errors;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
