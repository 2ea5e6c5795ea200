/*
 * Small string helpers: blank and quote checks, comma-separated set parsing and joining, and an
 * HTML anchor fragment, plus shared content-type and encoding constants.
 */
package vivid.lib;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import vivid.polypara.annotation.Constant;

/**
 * String (de)serialization
 *
 */
public class Strings {

    @Constant
    public static final String TEXT_HTML_CHARSET_UTF_8 = "text/html;charset=utf-8";

    @Constant
    public static final String UTF_8_ENCODING = "UTF-8";


    /**
     * Shared by the read and write methods, so both split and join on the same character.
     */
    @Constant
    private static final String CSV_SEPARATOR = ",";

    @Constant
    public static final String HTML_SLASH_A = "</a>";

    private Strings() {
    }

    public static boolean isBlank(String s) {
        // Whitespace-only strings count as blank, since trim leaves them at length zero.
        return s == null || s.trim().length() <= 0;
    }

    public static boolean isQuoted(String s, char quote) {
        // Length must exceed 2, so "''" is not quoted but "'a'" is.
        return s != null && s.length() > 2 && s.charAt(0) == quote && s.charAt(s.length() - 1) == quote;
    }
    /**
     * Return a string where all entire-string quotes have been removed
     */
    public static String unquoted(String s) {
        // Strips one layer of quotes and trims: "' abc '" becomes "abc"; null and unquoted input
        // return as given.
        return !isQuoted(s, '\'') && !isQuoted(s, '"')
                ? s
                : s.substring(1, s.length() - 1).trim();
    }

    public static Set<String> readFromCsvString(String csvString) {
        Set<String> entries = new HashSet<>();
        // StringTokenizer skips empty tokens and does not trim, so "a,,b " gives {"a", "b "}.
        StringTokenizer tokenizer = new StringTokenizer(csvString, CSV_SEPARATOR);
        while (tokenizer.hasMoreTokens()) {
            String entry = tokenizer.nextToken();
            entries.add(entry);
        }
        return entries;
    }

    public static String writeToCsvString(Collection<String> entries) {
        return String.join(CSV_SEPARATOR, entries);
    }

    public static String htmlA(String href) {
        return "<a href=\"" + href + "\">";
    }

}
