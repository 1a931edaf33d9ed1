/* Stand-in for the host platform: resource texts; the given text is the text in every language. */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {

    private ResManager() {
    }

    /**
     * Returns the given text; when arguments are given it is filled with String.format, e.g.
     * ("Deleted %s.", key, project, "x") gives "Deleted x.".
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }
}
