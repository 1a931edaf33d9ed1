/* Stand-in for the HR SDK: the event before the values of an enum dimension are listed; a plugin returns the values to keep. */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import java.util.Map;

public class ShowEnumDimListEventArgs {

    private String currentHRbuCaFunc;
    private String dimId;
    private Map<String, String> enumMap;
    private Map<String, String> returnMap;

    public String getCurrentHRbuCaFunc() {
        return currentHRbuCaFunc;
    }

    public void setCurrentHRbuCaFunc(String currentHRbuCaFunc) {
        this.currentHRbuCaFunc = currentHRbuCaFunc;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    /** The enum values of the dimension: value to display text. */
    public Map<String, String> getEnumMap() {
        return enumMap;
    }

    public void setEnumMap(Map<String, String> enumMap) {
        this.enumMap = enumMap;
    }

    /** The values a plugin keeps (value to display text); null keeps them all. */
    public Map<String, String> getReturnMap() {
        return returnMap;
    }

    public void setReturnMap(Map<String, String> returnMap) {
        this.returnMap = returnMap;
    }
}
