/*
 * Stand-in for the host platform's developer portal: the app a form belongs to. Forms are named
 * "<app>_<name>", so the app id is the part before the first underscore.
 */
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNum) {
        if (formNum == null) {
            return null;
        }
        int underscore = formNum.indexOf('_');
        return underscore < 0 ? formNum : formNum.substring(0, underscore);
    }
}
