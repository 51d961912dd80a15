package ca.dalviro.android.utils;

/**
 * String helpers for values stored in the database.
 */
public class StringUtils {

    /**
     * Takes the single quotes out of an HTML string (each becomes the entity &amp;apos;, which
     * shows the same), so it can later be embedded in a quoted JavaScript string. Null stays null.
     */
    public static String removeSingleQuote(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "&apos;");
    }
}
