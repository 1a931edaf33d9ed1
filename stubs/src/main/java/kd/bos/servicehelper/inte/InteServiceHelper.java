/* Stand-in for the host platform's language service helper: the enabled languages of the tenant. */
package kd.bos.servicehelper.inte;

import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;

public class InteServiceHelper {

    public static List<EnabledLang> getMultiLangEnabledLang() {
        return new InteServiceImpl().getEnabledLang();
    }
}
