/*
 * Checks three read helpers against records saved in the in-memory store: naming dimension values
 * by their data source, formatting an org range with include-subordinate markers, and grouping
 * role dimension groups by role number. Each test first saves its own rows through
 * HRBaseServiceHelper, then calls one static PermInitServiceHelper method and compares the
 * returned map or string.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Look-ups other modules' forms and the permission logs use to show init data. */
class PermInitServiceHelperTest {

    /**
     * Builds an empty object of the entity, sets the alternating name/value arguments in order,
     * and saves it; arguments must come in pairs or the loop reads past the array. Callers read
     * the id from the returned object.
     */
    private static DynamicObject save(String entity, Object... fields) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        helper.saveOne(object);
        return object;
    }

    @Test
    void structDimInfoNamesTheValuesOfEachDimensionBySource() {
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject enumDim = dimHelper.generateEmptyDynamicObject();
        enumDim.set("number", "initsvc_enum");
        enumDim.set("name", "initsvc枚举");
        enumDim.set("datasource", "enum");
        DynamicObject item = enumDim.getDynamicObjectCollection("entry").addNew();
        item.set("value", "A");
        item.set("displayvalue", "甲");
        DynamicObject other = enumDim.getDynamicObjectCollection("entry").addNew();
        other.set("value", "B");
        other.set("displayvalue", "乙");
        // Only this dimension has entry rows, so it is built by hand; saveOne returns the new id.
        long enumDimId = (Long) dimHelper.saveOne(enumDim);
        long bu = save("bos_org", "number", "initsvc_bu", "name", "initsvc业务单元").getLong("id");
        long org = save("bos_org", "number", "initsvc_org", "name", "initsvc组织").getLong("id");
        // The bu dimension points at org bu, yet the value asked for below is org, and the result
        // is expected to name org by its own name and number.
        long buDimId = save("hrcs_dimension", "number", "initsvc_bu", "name", "initsvc业务", "datasource", "hrbu", "hrbu", bu).getLong("id");
        long bdDimId = save("hrcs_dimension", "number", "initsvc_bd", "name", "initsvc基础", "datasource", "basedata", "entitytype", "initsvc_bdentity")
                .getLong("id");
        long bdValue = save("initsvc_bdentity", "number", "initsvc_v1", "name", "initsvc值").getLong("id");

        Map<Long, List<String>> values = new HashMap<>();
        values.put(enumDimId, Collections.singletonList("A"));
        // The non-numeric value is expected to be dropped, since the bu dimension's result holds
        // only the org entry.
        values.put(buDimId, Arrays.asList(String.valueOf(org), "not-an-id"));
        values.put(bdDimId, Collections.singletonList(String.valueOf(bdValue)));

        // The result maps dimension id to value to a pair of display name (left) and number or
        // stored value (right); for example, enum value A gives (甲, A).
        Map<Long, Map<String, Pair<String, String>>> info = PermInitServiceHelper.structDimInfo(values);

        assertEquals(Collections.singletonMap("A", Pair.of("甲", "A")), info.get(enumDimId));
        assertEquals(Collections.singletonMap(String.valueOf(org), Pair.of("initsvc组织", "initsvc_org")), info.get(buDimId));
        assertEquals(Pair.of("initsvc值", "initsvc_v1"), info.get(bdDimId).get(String.valueOf(bdValue)));
    }

    @Test
    void orgInfoMarksTheOrgsThatIncludeSubordinates() {
        long orgA = save("bos_org", "number", "initsvc_a", "name", "甲组织").getLong("id");
        long orgB = save("bos_org", "number", "initsvc_b", "name", "乙组织").getLong("id");
        DynamicObjectCollection range = new DynamicObjectCollection();
        // Each range row carries an org id in fbasedataid, which getOrgInfo turns into a name.
        range.addNew().set("fbasedataid", orgA);
        range.addNew().set("fbasedataid", orgB);

        // The JSON maps org id to a flag: "1" appends <包含下级> to the name, "0" leaves it bare, and
        // names are joined with ";" in range order.
        assertEquals("甲组织<包含下级>;乙组织",
                PermInitServiceHelper.getOrgInfo(range, "{\"" + orgA + "\":\"1\",\"" + orgB + "\":\"0\"}"));
        // With no flag JSON the result is an empty string, not the bare names.
        assertEquals("", PermInitServiceHelper.getOrgInfo(range, null));
    }

    @Test
    void roleDimensionGroupsComeKeyedByRoleNumber() {
        String roleId = save("perm_role", "number", "initsvc_r1").getString("id");
        save("hrcs_roledimgrp", "role", roleId, "index", 0);
        save("hrcs_roledimgrp", "role", roleId, "index", 1);
        // A second role with no groups, to check that such a role gets no key at all rather than
        // an empty list.
        save("perm_role", "number", "initsvc_r2");

        Map<String, List<DynamicObject>> groups = PermInitServiceHelper.batchQueryRoleDimGrp(
                new java.util.HashSet<>(Arrays.asList("initsvc_r1", "initsvc_r2")));

        // Both groups saved for r1 come back under its number, not its id.
        assertEquals(2, groups.get("initsvc_r1").size());
        assertFalse(groups.containsKey("initsvc_r2"));
    }
}
