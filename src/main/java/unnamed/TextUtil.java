/*
 * Small text helpers: a URL shortened for the log, blank tests and trimming.
 */
package unnamed;

public abstract class TextUtil {
    /** The URL without its query, so no parameter of it reaches the log. */
    public static String forLog(String url) {
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static CharSequence trim(CharSequence text) {
        return text.toString().trim();
    }
}
