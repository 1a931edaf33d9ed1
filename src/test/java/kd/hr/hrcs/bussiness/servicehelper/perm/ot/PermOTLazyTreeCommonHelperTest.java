/*
 * Checks the org-team picker helpers: the root node built from the user's admin scope, reading the
 * role's chosen org values from the picker's custom parameters, and searching the tree by org
 * number. Tests build an OrgTeamFixture and, where needed, a FormView for hrcs_permotlazytreef7
 * carrying a serialized RoleDataPermModel, then call static methods of PermOTLazyTreeCommonHelper
 * or PermLazyOTSearchTreeHelper. The fixture changes the request's user, so every fixture is
 * closed, including one a test replaces partway through.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

class PermOTLazyTreeCommonHelperTest {

    private OrgTeamFixture f;

    @AfterEach
    void undo() {
        // Closes whichever fixture the test left in f.
        f.close();
    }

    /** The org-team picker as the role page opens it for group G, dimension "adminorg", in the fixture's project. */
    private FormView picker(JSONObject checkValue) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_permotlazytreef7");
        parameter.setCustomParam("checkValue", checkValue);
        // The group key G and the project id here match the group in the chosen model and the
        // project the values are keyed by.
        parameter.setCustomParam("controlId", "customteamblock#77#G#" + f.project);
        parameter.setCustomParam("dimensionNumber", "adminorg");
        return new FormView(parameter);
    }

    /**
     * Puts the values under dimension adminorg of group G and turns the model into a fastjson
     * JSONObject, the form passed as checkValue.
     */
    private JSONObject chosen(Map<String, Map<String, Object>> values) {
        DimModel dim = new DimModel();
        dim.setDimNumber("adminorg");
        dim.setDimValues(values);
        DimGrpModel group = new DimGrpModel();
        TreeMap<String, DimModel> dims = new TreeMap<>();
        dims.put("adminorg", dim);
        group.setDimMap(dims);
        RoleDataPermModel model = new RoleDataPermModel();
        model.getDimGroupMap().put("G", group);
        return (JSONObject) JSON.toJSON(model);
    }

    /**
     * Settings for one chosen org: its sub-org flag and a value-type string.
     */
    private static Map<String, Object> value(boolean includeSub, String valueType) {
        Map<String, Object> value = new HashMap<>();
        value.put("includeSub", includeSub);
        value.put("valueType", valueType);
        return value;
    }

    @Test
    void rootIsTheGrantedOrgAndTheRootOfTheStructureForAllOrgGroups() {
        f = new OrgTeamFixture(3);
        // A null view is accepted here; with level 3 the root is the held org B rather than the
        // structure root.
        TreeNode granted = PermOTLazyTreeCommonHelper.buildRootNode(List.of(f.project), null);
        assertEquals(String.valueOf(f.orgB), granted.getId());
        assertFalse(granted.isDisabled());
        // Closed before f is replaced, so the level-1 fixture records the original user and
        // restores it later.
        f.close();

        f = new OrgTeamFixture(1);
        TreeNode all = PermOTLazyTreeCommonHelper.buildRootNode(List.of(f.project), null);
        assertEquals(String.valueOf(f.root), all.getId());
        // The structure root comes back already opened.
        assertTrue(all.getIsOpened());
    }

    @Test
    void aUserWithoutOrgScopeGetsAnEmptyRootAndATip() {
        f = new OrgTeamFixture(3);
        // A user with no admin group, so there is no org scope.
        kd.bos.context.RequestContext.get().setCurrUserId(kd.bos.orm.impl.MemoryStore.nextId());
        FormView view = picker(null);

        TreeNode root = PermOTLazyTreeCommonHelper.buildRootNode(List.of(f.project), view);

        assertNull(root.getId());
        // The tip is added to the view's messages while the returned node has no id.
        assertEquals(List.of("请联系上级管理员，分配组织架构范围。"), view.getMessages());
    }

    @Test
    void thePickerShowsTheChosenOrgsOfItsStructureWithTheirSubFlag() {
        f = new OrgTeamFixture(2);
        Map<String, Map<String, Object>> values = new HashMap<>();
        // Keys are orgId#projectId; C's key names another project and B's value type is "2", so
        // only A and B1 are expected.
        values.put(f.orgA + "#" + f.project, value(true, "1"));
        values.put(f.orgB1 + "#" + f.project, value(false, "1"));
        values.put(f.orgB + "#" + f.project, value(false, "2"));
        values.put(f.orgC + "#12345", value(false, "1"));
        FormView view = picker(chosen(values));

        // Two ids, because values from another project or of type "2" are left out.
        assertEquals(2, PermOTLazyTreeCommonHelper.getSelectedOrgIds(view).size());
        List<OrgTeamTreeBean> rows = PermOTLazyTreeCommonHelper.buildEntryData(view, String.valueOf(f.project), false);

        Map<Long, Boolean> subFlags = new HashMap<>();
        rows.forEach(row -> subFlags.put(row.getId(), row.isIncludesub()));
        // Each row keeps its own includeSub setting: A true, B1 false.
        assertEquals(Map.of(f.orgA, true, f.orgB1, false), subFlags);
    }

    @Test
    void searchDoesNotFindAnOrgUnderASiblingWhoseNumberStartsWithTheGrantedOnes() {
        f = new OrgTeamFixture(3);
        long orgBX = f.addOrg("BX", "R!BX", f.root);
        f.addOrg("BX1", "R!BX!BX1", orgBX);
        FormView view = picker(null);
        // Set before the search so the picker's model holds an explicit choice not to show
        // disabled orgs.
        view.getModel().setValue("showdisable", false);

        // BX1 lies under BX, whose long number starts with B's as text; with only B granted, the
        // search finds nothing.
        assertNull(PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode("BX1", List.of(f.project), false, view));
    }

    @Test
    void searchShowsTheFoundOrgBelowItsGrantedAncestor() {
        f = new OrgTeamFixture(3);
        FormView view = picker(null);
        view.getModel().setValue("showdisable", false);

        TreeNode root = PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode("B1", List.of(f.project), false, view);

        // The returned root is the granted ancestor B, not the structure root, with the match B1
        // as its only child.
        assertEquals(String.valueOf(f.orgB), root.getId());
        assertEquals(1, root.getChildren().size());
        assertEquals(String.valueOf(f.orgB1), root.getChildren().get(0).getId());
        assertFalse(root.getChildren().get(0).isDisabled());
    }
}
