/*
 * Filled through setters and read back through matching getters with no checks or conversion, so
 * an unset string reads back as null.
 */
package ca.dalviro.android.model;

/**
 * A chapter prepared for the reader page (answer to getChapterData).
 */
public class ChapterDataModel {
    /**
     * Held as a string, not a boolean, so whatever text the filler stores is passed on unchanged.
     */
    private String hasScripts;
    private String filePath;
    private String htmlContent;
    private String userUrl;
    /**
     * Defaults to 0, which is also the first index, so a model whose index was never set cannot be
     * told apart from one pointing at the first chapter.
     */
    private int activeChapterIndex;
    private String newFileName;
    private String cssContent;

    public String getHasScripts() {
        return hasScripts;
    }

    public void setHasScripts(String hasScripts) {
        this.hasScripts = hasScripts;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public int getActiveChapterIndex() {
        return activeChapterIndex;
    }

    public void setActiveChapterIndex(int activeChapterIndex) {
        this.activeChapterIndex = activeChapterIndex;
    }

    public String getNewFileName() {
        return newFileName;
    }

    public void setNewFileName(String newFileName) {
        this.newFileName = newFileName;
    }

    public String getCssContent() {
        return cssContent;
    }

    public void setCssContent(String cssContent) {
        this.cssContent = cssContent;
    }
}
