/* Stand-in for the host platform's language service: the enabled languages are those the stand-in knows (kd.bos.lang.Lang). */
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceImpl {

    public List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (Lang lang : Lang.values()) {
            langs.add(new EnabledLang(lang.name()));
        }
        return langs;
    }
}
