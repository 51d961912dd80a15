package ca.dalviro.android.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Text operations shared by the in-book search.
 */
public class ContentSearchOperations {

    /**
     * Returns every case-insensitive start index of word in text, overlapping hits included. A
     * null text or an empty word gives an empty list.
     */
    public static List<Integer> findIndexes(String word, String text) {
        List<Integer> items = new ArrayList<>();
        if (text == null || word.length() == 0) {
            return items;
        }
        String lowerText = text.toLowerCase();
        String lowerWord = word.toLowerCase();
        int index = -1;
        while (true) {
            index = lowerText.indexOf(lowerWord, index + 1);
            if (index == -1) {
                break;
            }
            items.add(index);
        }
        return items;
    }

    /**
     * Wraps the word.length() characters at textStart in a search-indicator span whose link carries
     * the note's syncGuid as id and its chapterId as href.
     */
    public static String surroundingTextWithSpanNotes(String stringToSpan, String word, String chapterId, int textStart, String syncGuid) {
        return stringToSpan.substring(0, textStart)
                + "<span class='searchindicator notesLink'><a class='notesLink csa-active-toc-link' id='" + syncGuid + "' " + "href='" + chapterId + "'>"
                + stringToSpan.substring(textStart, textStart + word.length()) + "</a></span>"
                + stringToSpan.substring(textStart + word.length());
    }
}
