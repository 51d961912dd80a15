/*
 * Immutable pair set only by the constructor; linear is kept as raw text, not a boolean, so
 * callers compare the string themselves.
 */
package ca.dalviro.android.model;

/**
 * An itemref of the book's OPF spine.
 */
public class BookSpineContent {
    private String idref;
    private String linear;

    public BookSpineContent(String idref, String linear) {
        this.idref = idref;
        this.linear = linear;
    }

    public String getIdref() {
        return idref;
    }

    public String getLinear() {
        return linear;
    }
}
