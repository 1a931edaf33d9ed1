/*
 * Tests lookups over organisation views. `getVersionView` returns visible views from
 * `hbss_hrbucafunc`, including view 11 only when asked. `getHROrgByIds` groups orgs by the
 * business field bound to each visible view holding them. `getHROrgByIdList` returns the given
 * orgs that belong to view 11. `feed` saves three views (two visible, one hidden), three orgs,
 * five structure rows and two business fields, and forces row 11 visible. `clean` restores row 11
 * or deletes it.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HRBUExtServiceHelperTest {

    private final List<Object[]> saved = new ArrayList<>();
    private long view1;
    private long view2;
    private long hidden;
    private long org1;
    private long org2;
    private long org3;
    private long field1;
    private long field2;
    /**
     * Row 11 as loaded before the test, or null when it did not exist. `clean` uses it to put the
     * row back.
     */
    private DynamicObject buView;

    /**
     * Same save-and-track helper as elsewhere, but it casts the saved id to Long. An entity whose
     * key is not a Long would throw ClassCastException.
     */
    private long save(String entity, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        Object id = helper.saveOne(object);
        saved.add(new Object[]{entity, id});
        return (Long) id;
    }

    @BeforeEach
    void feed() {
        view1 = save("hbss_hrbucafunc", "visible", "1");
        view2 = save("hbss_hrbucafunc", "visible", "1");
        hidden = save("hbss_hrbucafunc", "visible", "0");
        // the BU view is a platform row: made visible here and put back afterwards
        HRBaseServiceHelper funcs = new HRBaseServiceHelper("hbss_hrbucafunc");
        buView = funcs.loadSingle(11L);
        // A second load gives an object to change, leaving `buView` as first loaded. Without an
        // existing row, a new object is created with id 11.
        DynamicObject visibleBuView = buView != null ? funcs.loadSingle(11L) : funcs.generateEmptyDynamicObject();
        visibleBuView.set("id", 11L);
        visibleBuView.set("visible", "1");
        funcs.saveOne(visibleBuView);
        org1 = save("bos_org", "number", "BUX-1");
        org2 = save("bos_org", "number", "BUX-2");
        org3 = save("bos_org", "number", "BUX-3");
        // Structure rows: view1 holds org1 and org3, view2 holds org2, the hidden view holds org2,
        // and view 11 holds org1.
        save("bos_org_structure", "view", view1, "org", org1);
        save("bos_org_structure", "view", view2, "org", org2);
        save("bos_org_structure", "view", view1, "org", org3);
        save("bos_org_structure", "view", hidden, "org", org2);
        save("bos_org_structure", "view", 11L, "org", org1);
        // A business field binds to a view through `controlfuntype`: `field1` to view1 and
        // `field2` to view2.
        field1 = save("hbss_bussinessfield", "controlfuntype", view1);
        field2 = save("hbss_bussinessfield", "controlfuntype", view2);
    }

    @AfterEach
    void clean() {
        // If row 11 did not exist before, the row made in `feed` is deleted; otherwise the
        // original is saved back.
        if (buView == null) {
            new HRBaseServiceHelper("hbss_hrbucafunc").deleteOne(11L);
        } else {
            new HRBaseServiceHelper("hbss_hrbucafunc").saveOne(buView);
        }
        for (Object[] entry : saved) {
            new HRBaseServiceHelper((String) entry[0]).deleteOne(entry[1]);
        }
    }

    @Test
    void orgsAreGroupedByTheBusinessFieldOfEachVisibleViewAndTheBuViewStandsApart() {
        // With false, view 11 is left out even though `feed` made it visible. With true it is
        // included.
        Set<Long> views = HRBUExtServiceHelper.getVersionView(false);
        assertTrue(views.containsAll(List.of(view1, view2)));
        assertFalse(views.contains(hidden));
        assertFalse(views.contains(11L));
        assertTrue(HRBUExtServiceHelper.getVersionView(true).contains(11L));

        Map<Long, List<Long>> byField = HRBUExtServiceHelper.getHROrgByIds(List.of(org1, org2, org3));

        // Each group is sorted before comparing because order within a group is not asserted.
        // org2's link to the hidden view adds no group, and org1's link to view 11 adds none
        // either.
        assertEquals(Map.of(field1, List.of(org1, org3), field2, List.of(org2)), byField.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().sorted().collect(Collectors.toList()))));
        List<Object> buOrgs = Arrays.stream(HRBUExtServiceHelper.getHROrgByIdList(List.of(org1, org2)))
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Of org1 and org2, only org1 is in view 11.
        assertEquals(List.of(org1), buOrgs);
    }

    @Test
    void aVisibleViewWithoutBusinessFieldIsLeftOutOfTheGrouping() {
        // A visible view with no business field bound to it. Adding org2 to it leaves the grouping
        // at `field2` only.
        long bare = save("hbss_hrbucafunc", "visible", "1");
        save("bos_org_structure", "view", bare, "org", org2);

        Map<Long, List<Long>> byField = HRBUExtServiceHelper.getHROrgByIds(List.of(org2));

        assertEquals(Map.of(field2, List.of(org2)), byField);
    }
}
