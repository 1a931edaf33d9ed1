/*
 * Reads a role member's own field permissions back from hrcs_userfield (header userrolerealt, app,
 * entitytype; entry entryentity: fieldname, isbanread, isbanwrite), keyed "appId@entityNumber".
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.Map;

import com.google.common.collect.Maps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;

public class RoleMemberService {

    /**
     * The field permissions of one member relation (hrcs_userrolerelat id), narrowed to one app and
     * entity when both are given.
     */
    public static Map<String, UserRoleFieldPermInfo> getUserFieldPermInfoFromDatabase(String appIdStr,
            String entityNumStr, Long relationId) {
        QFilter qFilter = new QFilter("userrolerealt", "=", relationId);
        // App and entity narrow the query only together; if either one is empty, all of the
        // relation's records are read.
        if (HRStringUtils.isNotEmpty(appIdStr) && HRStringUtils.isNotEmpty(entityNumStr)) {
            qFilter.and(new QFilter("app", "=", appIdStr)).and(new QFilter("entitytype", "=", entityNumStr));
        }
        // The entry fields are named in the select list so each record comes back with its entry
        // rows loaded.
        DynamicObject[] userFields = new HRBaseServiceHelper("hrcs_userfield").query(
                "id,app,entitytype,entryentity,entryentity.fieldname,entryentity.isbanread,entryentity.isbanwrite",
                new QFilter[]{qFilter});
        // Sized for one map entry per record; records that share a key shrink the final size.
        Map<String, UserRoleFieldPermInfo> result = Maps.newHashMapWithExpectedSize(userFields.length);
        for (DynamicObject userField : userFields) {
            // These read the id values of the app and entitytype references on the record.
            String appId = userField.getString("app_id");
            String entityNum = userField.getString("entitytype_id");
            UserRoleFieldPermInfo info = new UserRoleFieldPermInfo();
            info.setId(userField.getLong("id"));
            // The entity's metadata is looked up once per record and maps each field key to its
            // property, so every entry row's caption can be found by key.
            Map<String, IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
            DynamicObjectCollection rows = userField.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                FieldPermModel model = new FieldPermModel();
                String fieldName = row.getString("fieldname");
                model.setEntryId(row.get("id"));
                model.setEntityNum(entityNum);
                model.setFiledNum(fieldName);
                IDataEntityProperty field = fields.get(fieldName);
                // A field key that the entity no longer has leaves the caption null instead of
                // failing.
                model.setFiledName(field == null ? null : field.getDisplayName().getLocaleValue());
                // A stored "true" gives "1"; a stored "0", null or any other value gives "0".
                model.setIsBanRead(isTrue(row.getString("isbanread")) ? "1" : "0");
                model.setIsBanWrite(isTrue(row.getString("isbanwrite")) ? "1" : "0");
                info.getFieldPermModelList().add(model);
            }
            // The key is appId@entityNumber, so app 10 and entity abc give "10@abc"; a later
            // record with the same app and entity replaces an earlier one.
            result.put(appId + "@" + entityNum, info);
        }
        return result;
    }

    private static boolean isTrue(String flag) {
        // Accepts "1" or "true" in any letter case; null and every other value count as false.
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }
}
