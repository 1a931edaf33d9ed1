/*
 * Permission items for the related-permission sync: number to id and id to number, read from
 * perm_permitem.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermRelateServiceHelper {

    /**
     * One helper for perm_permitem, shared by both lookups.
     */
    private static final HRBaseServiceHelper PERM_ITEM_HELPER = new HRBaseServiceHelper("perm_permitem");

    /**
     * 权限项编码 -> 权限项ID
     */
    public static Map<String, String> getPermInfo() {
        // No filter is given, so every permission item is read on each call.
        DynamicObject[] permItems = PERM_ITEM_HELPER.query("id,number", null);
        Map<String, String> permInfo = new HashMap<>(permItems.length);
        for (DynamicObject permItem : permItems) {
            // If two items share a number, the one read later overwrites the earlier id.
            permInfo.put(permItem.getString("number"), permItem.getString("id"));
        }
        return permInfo;
    }

    /**
     * 权限项ID -> 权限项编码
     */
    public static Map<String, String> getPermInfoNum() {
        // The same full read as getPermInfo, mapped the other way round.
        DynamicObject[] permItems = PERM_ITEM_HELPER.query("id,number", null);
        Map<String, String> permInfoNum = new HashMap<>(permItems.length);
        for (DynamicObject permItem : permItems) {
            permInfoNum.put(permItem.getString("id"), permItem.getString("number"));
        }
        return permInfoNum;
    }
}
