package ca.dalviro.android.model;

/**
 * An item of the book's OPF manifest.
 */
public class BookManifestContent {
    private String id;
    private String href;
    private String mediaType;

    public BookManifestContent(String id, String href, String mediaType) {
        this.id = id;
        this.href = href;
        this.mediaType = mediaType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHref() {
        return href;
    }
}
