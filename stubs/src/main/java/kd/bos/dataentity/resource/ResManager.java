/* Stand-in for the host platform: resource texts; the given text is the text in every language. */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;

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

    /** The given text in every enabled language (there are no translations here). */
    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        LocaleString localeString = new LocaleString();
        for (EnabledLang lang : new InteServiceImpl().getEnabledLang()) {
            localeString.setItem(lang.getNumber(), text);
        }
        return localeString;
    }
}
