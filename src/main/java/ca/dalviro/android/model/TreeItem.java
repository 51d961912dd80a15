/*
 * One node of a table-of-contents tree, which nests further nodes in its children list; the
 * getters and setters store and return values as given.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;

/**
 * An entry of a book's table of contents, with its children.
 */
public class TreeItem {
    private int bookId;
    private String title;
    private int depth;
    private String hrefValue;
    /**
     * hasChild is text kept apart from children, and nothing keeps the two in step.
     */
    private String hasChild;
    /**
     * Null until setChildren is called; getChildren hands back this same list, so adding to it
     * changes the node.
     */
    private ArrayList<TreeItem> children;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public String getHrefValue() {
        return hrefValue;
    }

    public void setHrefValue(String hrefValue) {
        this.hrefValue = hrefValue;
    }

    public String getHasChild() {
        return hasChild;
    }

    public void setHasChild(String hasChild) {
        this.hasChild = hasChild;
    }

    public ArrayList<TreeItem> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<TreeItem> children) {
        this.children = children;
    }
}
