/*
 * Reads a role's field permissions back from hrcs_rolefield (header app, entitytype; entry
 * fieldpermentry: fieldname, isbanread, isbanwrite), the reverse of
 * SaveRoleServiceHelper.saveRoleFieldPerm, keyed "appId@entityNumber" as the role page keeps them.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.List;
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

/**
 * Every query is bound to the role; app and entity narrow it only when both are non-empty, so
 * passing just one of them returns all of the role's rows.
 */
public class HRListFieldPermServiceHelper {

    /**
     * The role's field permissions, narrowed to one app and entity when both are given.
     *
     * @return key: appId@entityNumber, value: the fields with their ban flags ("1"/"0")
     */
    public static Map<String, UserRoleFieldPermInfo> getRoleFieldPermInfoFromDatabase(String appIdStr,
            String entityNumStr, String roleId) {
        QFilter qFilter = new QFilter("role", "=", roleId);
        if (HRStringUtils.isNotEmpty(appIdStr) && HRStringUtils.isNotEmpty(entityNumStr)) {
            qFilter.and(new QFilter("app", "=", appIdStr)).and(new QFilter("entitytype", "=", entityNumStr));
        }
        // Selecting the fieldpermentry columns together with the header makes each returned header
        // carry its entry rows, which toFieldPermInfo then walks.
        DynamicObject[] roleFields = new HRBaseServiceHelper("hrcs_rolefield").query(
                "id,app,entitytype,fieldpermentry,fieldpermentry.fieldname,fieldpermentry.isbanread,"
                        + "fieldpermentry.isbanwrite", new QFilter[]{qFilter});
        Map<String, UserRoleFieldPermInfo> result = Maps.newHashMapWithExpectedSize(roleFields.length);
        for (DynamicObject roleField : roleFields) {
            String appId = roleField.getString("app_id");
            String entityNum = roleField.getString("entitytype_id");
            // A header with app "A" and entity "E" lands under the key "A@E"; a second header with
            // the same pair would replace the first in the map.
            result.put(appId + "@" + entityNum, toFieldPermInfo(roleField, "fieldpermentry", entityNum, roleId));
        }
        return result;
    }

    /** The stored ban flag as a boolean: "1" or "true" means banned. */
    public static Boolean getBlValue(String flag) {
        // A null flag gives false, as do "0" and any other text; "TRUE" also counts as banned
        // because the second test ignores case.
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }

    /**
     * Fills one info object from a header: the header id, then one model per entry row, each
     * stamped with ownerId (here the role id) and the entity number.
     */
    static UserRoleFieldPermInfo toFieldPermInfo(DynamicObject header, String entryKey, String entityNum,
            String ownerId) {
        UserRoleFieldPermInfo info = new UserRoleFieldPermInfo();
        info.setId(header.getLong("id"));
        // The entity's field metadata, used only to look up each field's display name.
        Map<String, IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
        // Models are appended to the list this getter returns; nothing is set back on info
        // afterwards.
        List<FieldPermModel> models = info.getFieldPermModelList();
        DynamicObjectCollection rows = header.getDynamicObjectCollection(entryKey);
        for (DynamicObject row : rows) {
            FieldPermModel model = new FieldPermModel();
            String fieldName = row.getString("fieldname");
            model.setRoleFieldId(ownerId);
            model.setEntryId(row.get("id"));
            model.setEntityNum(entityNum);
            model.setFiledNum(fieldName);
            IDataEntityProperty field = fields.get(fieldName);
            // A field name that is missing from the entity's metadata keeps its row but gets a
            // null display name.
            model.setFiledName(field == null ? null : field.getDisplayName().getLocaleValue());
            // Flags are normalised: "1" or "true" become "1", and everything else, null included,
            // becomes "0".
            model.setIsBanRead(getBlValue(row.getString("isbanread")) ? "1" : "0");
            model.setIsBanWrite(getBlValue(row.getString("isbanwrite")) ? "1" : "0");
            models.add(model);
        }
        return info;
    }
}
