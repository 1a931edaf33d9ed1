/*
 * Checks the dimension picker tree over the org-team structure. Each test saves three enabled
 * admin orgs and current structure rows forming a chain root, dept, team, whose long numbers join
 * the org numbers with "!". A unique tag in the numbers, together with a "like" filter, keeps
 * other orgs out of the tree. buildTree on a view with a registered "treeview" control is expected
 * to return the root with dept and then team below it, and to store per-node data with a
 * haschildren flag in the page cache. In the picker test, checking dept with include-sub on is
 * expected to add dept and team to the entry, handleOk returns both rows with the control id, and
 * unchecking dept empties the entry.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.hr.hbp.common.cache.HRPageCache;

/** The dimension picker tree (F7) over the org-team structure. */
class PermCommonTreeHelperTest {

    /**
     * Form name of the picker metadata, registered by the second test and cleared after each test.
     */
    private static final String PICKER = "commontree_dimtreepicker";

    @AfterEach
    void unregister() {
        EntityMetadataCache.register(PICKER, null);
    }

    /**
     * Saves an enabled org with status "C" and returns its id.
     */
    private static long org(String number, String name) {
        return (Long) RoleFixture.save("haos_adminorg", null, "number", number, "name", name, "enable", "1",
                "status", "C");
    }

    /**
     * Saves the org's current structure row; parent 0L marks the root, and the long number lists
     * the path from the root down.
     */
    private static void struct(long org, long parent, String longNumber) {
        RoleFixture.save("haos_adminorgstruct", null, "adminorg", org, "parentorg", parent,
                "structlongnumber", longNumber, "iscurrentdata", "1");
    }

    @Test
    void theOrgTeamTreeHangsEachOrgBelowItsParent() {
        // The tag makes the org numbers unique to this run, so the "like" filter below matches
        // only these three orgs.
        String tag = "commontree" + System.nanoTime();
        long root = org(tag + "R", "Root");
        long dept = org(tag + "D", "Dept");
        long team = org(tag + "T", "Team");
        struct(root, 0L, tag + "R");
        struct(dept, root, tag + "R!" + tag + "D");
        struct(team, dept, tag + "R!" + tag + "D!" + tag + "T");
        ViewFixture page = new ViewFixture().param("entityNumber", "haos_adminorgdetail")
                .param("skipPermissionControl", "1")
                .param("filter", new kd.bos.orm.query.QFilter("adminorg.number", "like", tag + "%"));
        // showdisable is set explicitly before the tree is built.
        page.view.getModel().setValue("showdisable", Boolean.FALSE);
        TreeView tree = new TreeView();
        // Registered under "treeview" before buildTree is called.
        page.view.registerControl("treeview", tree);

        TreeNode rootNode = PermCommonTreeHelper.getInstance().buildTree(page.view, null);

        assertEquals(String.valueOf(root), rootNode.getId());
        List<TreeNode> children = rootNode.getChildren();
        assertNotNull(children);
        assertEquals(String.valueOf(dept), children.get(0).getId());
        assertEquals(String.valueOf(team), children.get(0).getChildren().get(0).getId());
        // The per-node data is read back from the same page cache, keyed by the org id as a
        // string.
        Map<?, ?> dataInfo = new HRPageCache(page.pageCache).get("dataInfo", Map.class);
        // dept has team below it, so "1"; team has nothing below, so "0".
        assertEquals("1", ((Map<?, ?>) dataInfo.get(String.valueOf(dept))).get("haschildren"));
        assertEquals("0", ((Map<?, ?>) dataInfo.get(String.valueOf(team))).get("haschildren"));
    }

    @Test
    void checkingANodeWithSubOrgsPicksItsSubtreeAndOkReturnsThePicks() {
        String tag = "commontree" + System.nanoTime();
        long root = org(tag + "R", "Root");
        long dept = org(tag + "D", "Dept");
        long team = org(tag + "T", "Team");
        struct(root, 0L, tag + "R");
        struct(dept, root, tag + "R!" + tag + "D");
        struct(team, dept, tag + "R!" + tag + "D!" + tag + "T");
        // the picker form's metadata: one entry of the picked nodes
        EntryType picked = new EntryType("entryentity");
        for (String field : List.of("id", "name", "number", "haschildren")) {
            picked.addProperty(new DynamicProperty(field));
        }
        MainEntityType pickerType = new MainEntityType(PICKER);
        pickerType.addProperty(new EntryProp("entryentity", picked));
        EntityMetadataCache.register(PICKER, pickerType);
        ViewFixture page = new ViewFixture(PICKER).param("entityNumber", "haos_adminorgdetail")
                .param("skipPermissionControl", "1").param("controlId", "c1").param("dimId", "d1")
                .param("filter", new kd.bos.orm.query.QFilter("adminorg.number", "like", tag + "%"));
        page.view.getModel().setValue("showdisable", Boolean.FALSE);
        // With include-sub on, checking dept is expected to pick team as well.
        page.view.getModel().setValue("cbincludesub", Boolean.TRUE);
        DynamicObjectCollection rows = page.view.getModel().getEntryEntity("entryentity");
        TreeView tree = new TreeView();
        page.view.registerControl("treeview", tree);
        // The tree is built first, so the page cache already holds the node data when a node is
        // checked.
        PermCommonTreeHelper.getInstance().buildTree(page.view, null);

        PermCommonTreeHelper.getInstance().handleTreeNodeCheck(page.view,
                new TreeNodeCheckEvent(tree, String.valueOf(dept), true), List.of());

        // Rows come in tree order: the checked node first, then the sub-org below it.
        assertEquals(List.of(String.valueOf(dept), String.valueOf(team)),
                rows.stream().map(row -> row.getString("id")).collect(java.util.stream.Collectors.toList()));
        // Only team is expected in the tree's checked ids after dept is checked.
        assertEquals(java.util.Set.of(String.valueOf(team)), tree.getCheckedNodeIds());

        PermCommonTreeHelper.handleOk(page.view);
        Map<?, ?> returned = (Map<?, ?>) page.view.getReturnData();
        assertEquals("c1", returned.get("controlId"));
        // The returned collection holds the two picked rows, dept and team.
        assertEquals(2, ((List<?>) returned.get("collection")).size());

        PermCommonTreeHelper.getInstance().handleTreeNodeCheck(page.view,
                new TreeNodeCheckEvent(tree, String.valueOf(dept), false), List.of());
        // Unchecking dept is expected to remove both rows that checking it added.
        assertEquals(0, rows.size());
    }
}
