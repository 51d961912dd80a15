package ca.dalviro.android.utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small text-level HTML helpers: elements are found by tag name, with nested elements of the same
 * name counted, and are returned as their full markup.
 */
public class HtmlParser {

    public HtmlParser() {
    }

    /**
     * Every outermost element with the given tag name, each as its full outer markup (start tag
     * and attributes included). An element whose end tag is missing runs to the end of the text.
     */
    public ArrayList<String> getTagValue(String tag, String html) {
        ArrayList<String> elements = new ArrayList<>();
        if (html == null) {
            return elements;
        }
        String lower = html.toLowerCase(Locale.ROOT);
        int from = 0;
        while (true) {
            int start = findStartTag(html, lower, tag, from);
            if (start == -1) {
                break;
            }
            int end = findElementEnd(html, lower, tag, start);
            elements.add(html.substring(start, end));
            from = end;
        }
        return elements;
    }

    /**
     * The value of the attribute attr on the first element with the given tag name, or null when
     * there is no such element or attribute.
     */
    public String hrefValue(String html, String tag, String attr) {
        if (html == null) {
            return null;
        }
        String lower = html.toLowerCase(Locale.ROOT);
        int start = findStartTag(html, lower, tag, 0);
        if (start == -1) {
            return null;
        }
        return attributeValue(startTag(html, start), attr);
    }

    /**
     * The inner content of the first element with the given tag name, or null when there is none.
     */
    public String allContent(String html, String tag) {
        ArrayList<String> elements = getTagValue(tag, html);
        if (elements.isEmpty()) {
            return null;
        }
        String element = elements.get(0);
        int contentStart = startTag(element, 0).length();
        String endTag = "</" + tag.toLowerCase(Locale.ROOT);
        int contentEnd = element.toLowerCase(Locale.ROOT).lastIndexOf(endTag);
        if (contentEnd < contentStart) {
            contentEnd = element.length();
        }
        return element.substring(contentStart, contentEnd);
    }

    /**
     * The href of every element with the given tag name, in document order. Elements without an
     * href are skipped.
     */
    public ArrayList<String> allHrefValues(String html, String tag) {
        ArrayList<String> values = new ArrayList<>();
        if (html == null) {
            return values;
        }
        String lower = html.toLowerCase(Locale.ROOT);
        int from = 0;
        while (true) {
            int start = findStartTag(html, lower, tag, from);
            if (start == -1) {
                break;
            }
            String startTag = startTag(html, start);
            String value = attributeValue(startTag, "href");
            if (value != null) {
                values.add(value);
            }
            from = start + startTag.length();
        }
        return values;
    }

    /**
     * Index of the next start tag of the given name at or after from, or -1.
     */
    private int findStartTag(String html, String lower, String tag, int from) {
        String open = "<" + tag.toLowerCase(Locale.ROOT);
        int index = lower.indexOf(open, from);
        while (index != -1) {
            int after = index + open.length();
            if (after == html.length() || isNameEnd(html.charAt(after))) {
                return index;
            }
            index = lower.indexOf(open, after);
        }
        return -1;
    }

    /**
     * Index just past the end tag that closes the element starting at start, counting nested
     * elements of the same name.
     */
    private int findElementEnd(String html, String lower, String tag, int start) {
        String open = "<" + tag.toLowerCase(Locale.ROOT);
        String close = "</" + tag.toLowerCase(Locale.ROOT);
        String firstTag = startTag(html, start);
        if (firstTag.endsWith("/>")) {
            return start + firstTag.length();
        }
        int depth = 1;
        int index = start + firstTag.length();
        while (depth > 0) {
            int nextOpen = findStartTag(html, lower, tag, index);
            int nextClose = lower.indexOf(close, index);
            while (nextClose != -1 && nextClose + close.length() < html.length()
                    && !isNameEnd(html.charAt(nextClose + close.length()))) {
                nextClose = lower.indexOf(close, nextClose + close.length());
            }
            if (nextClose == -1) {
                return html.length();
            }
            if (nextOpen != -1 && nextOpen < nextClose) {
                String nestedTag = startTag(html, nextOpen);
                if (!nestedTag.endsWith("/>")) {
                    depth++;
                }
                index = nextOpen + nestedTag.length();
            } else {
                depth--;
                int tagEnd = lower.indexOf('>', nextClose);
                index = tagEnd == -1 ? html.length() : tagEnd + 1;
            }
        }
        return index;
    }

    /**
     * The start tag beginning at start, up to and including its '>' (quoted values may hold '>').
     */
    private String startTag(String html, int start) {
        char quote = 0;
        for (int i = start + 1; i < html.length(); i++) {
            char c = html.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return html.substring(start, i + 1);
            }
        }
        return html.substring(start);
    }

    private String attributeValue(String startTag, String attr) {
        Pattern pattern = Pattern.compile("[\\s\"']" + Pattern.quote(attr) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(startTag);
        if (!matcher.find()) {
            return null;
        }
        if (matcher.group(2) != null) {
            return matcher.group(2);
        }
        if (matcher.group(3) != null) {
            return matcher.group(3);
        }
        return matcher.group(4);
    }

    private boolean isNameEnd(char c) {
        return Character.isWhitespace(c) || c == '>' || c == '/';
    }
}
