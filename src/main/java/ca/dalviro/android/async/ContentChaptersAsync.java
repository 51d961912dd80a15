package ca.dalviro.android.async;

import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.utils.HtmlParser;

import java.util.ArrayList;

public class ContentChaptersAsync {

    /** Filled by flattenHierarchy; a top-level call starts it afresh. */
    private static ArrayList<TreeItem> flattenedItems = new ArrayList<TreeItem>();


    /**
     * Scans table-of-contents HTML as text, one <li> at a time. Every item gets the given depth,
     * and nested lists are parsed recursively at depth + 1.
     */
    public static ArrayList<TreeItem> extractTree(String string, int depth, Books book) {

        ArrayList<TreeItem> list = new ArrayList<TreeItem>();

        String stringToTrimText = string;

        HtmlParser parser = new HtmlParser();

        ArrayList<String> listValue = new ArrayList<String>();

        // Each pass takes the text from the first "<li" to the first "</li>" (or to the end when
        // there is none). If the item holds a
        // nested <ol>, it extends to the "</li>" after the "</ol>" that closes that list instead
        // (or to the end). The piece is recorded and removed from the text so the loop moves on.
        while (stringToTrimText.contains("<li")) {
            try {
                stringToTrimText = stringToTrimText.substring(stringToTrimText.indexOf("<li"));
            } catch (IndexOutOfBoundsException e) {
                e.fillInStackTrace();
            }
            try {
                int end = stringToTrimText.indexOf("</li>");
                String itemHtml = end < 0 ? stringToTrimText : stringToTrimText.substring(stringToTrimText.indexOf("<li"), end + 5);
                if (itemHtml.contains("<ol")) {
                    // The item's list closes at the first "</ol>" by which every "<ol" opened so
                    // far is closed.
                    int close = stringToTrimText.indexOf("</ol>");
                    while (close >= 0 && stringToTrimText.substring(0, close).split("<ol", -1).length
                            > stringToTrimText.substring(0, close + 5).split("</ol>", -1).length)
                        close = stringToTrimText.indexOf("</ol>", close + 5);
                    end = close < 0 ? -1 : stringToTrimText.indexOf("</li>", close);
                    itemHtml = end < 0 ? stringToTrimText : stringToTrimText.substring(stringToTrimText.indexOf("<li"), end + 5);
                }
                listValue.add(itemHtml);
                stringToTrimText = stringToTrimText.replace(itemHtml, "");
            } catch (IndexOutOfBoundsException e) {
                e.fillInStackTrace();
                break;
            }
            try {
                stringToTrimText = stringToTrimText.replaceFirst("\n", "");
            } catch (IndexOutOfBoundsException e) {
                e.fillInStackTrace();
            }
        }
        if (listValue.size() > 0) {
            for (String itemHtml : listValue) {
                TreeItem item = new TreeItem();
                ArrayList<String> nestedLists = parser.getTagValue("ol", itemHtml);
                if (nestedLists.size() > 0) {
                    item.setHasChild("1");
                } else {
                    item.setHasChild("0");
                }
                ArrayList<String> links = parser.getTagValue("a", itemHtml);
                if (links.size() > 0) {
                    String value = links.get(0);
                    item.setHrefValue(parser.hrefValue(value, "a", "href"));
                    if (parser.allContent(value, "a") != null)
                        item.setTitle(parser.allContent(value, "a"));
                }

                item.setDepth(depth);
                item.setChildren(new ArrayList<>());
                if (item.getHasChild().equals("1")) {
                    String containedElements = nestedLists.get(0);
                    // A nested list containing "hidden" is not descended into. Its first link's
                    // href is appended to this item's href after " | ".
                    if (containedElements.contains("hidden") == false) {
                        item.setChildren(extractTree(nestedLists.get(0), depth + 1, book));
                    } else {
                        String hrefVal = parser.hrefValue(containedElements, "a", "href");
                        item.setHrefValue(item.getHrefValue() + " | " + hrefVal);
                    }
                }
                item.setBookId(book.getBooksId());
                list.add(item);
            }
        }
        return list;
    }

    /**
     * The item itself is added only when isSelected is true, and its descendants are always added.
     * A top-level call with false leaves out the root and returns a fresh list.
     */
    public static ArrayList<TreeItem> flattenHierarchy(TreeItem item, boolean isSelected) {
        if (!isSelected) {
            flattenedItems = new ArrayList<TreeItem>();
        }
        if (isSelected) {
            flattenedItems.add(item);
            if (item.getChildren().size() == 0) {
                return new ArrayList<TreeItem>();
            }
        }

        if (item.getChildren().size() > 0) {
            for (TreeItem child : item.getChildren()) {
                flattenHierarchy(child, true);
            }
        }
        return flattenedItems;
    }
}
