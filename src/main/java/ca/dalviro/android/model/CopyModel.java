package ca.dalviro.android.model;

/**
 * Text copied from a page, plain and as HTML.
 */
public class CopyModel {
    private String plainText;
    private String htmlText;

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }
}
