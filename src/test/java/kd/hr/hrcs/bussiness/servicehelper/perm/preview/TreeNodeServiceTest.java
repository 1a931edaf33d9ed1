/*
 * Tests three tree services behind the permission preview form: organisation teams, business
 * organisations under a view schema, and any entity named in the form's parameters. Each test
 * builds its rows in the memory store and wraps its parameters in a preview view through preview.
 * It then asks a service for the children an admin may see under one node, and for each node's
 * ancestor chain. The fixture in f is opened by every test and closed in undo. treeEntity is set
 * only when a test registers its own entity type, so undo knows to remove that type.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import static kd.hr.hrcs.bussiness.servicehelper.perm.ot.OrgTeamFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.OrgTeamFixture;

/** The preview form creates one tree service per tree it shows; each test does as the form does. */
class TreeNodeServiceTest {

    /**
     * Built afresh at the start of every test; undo calls close on it without a null check, so a
     * new test must assign it first.
     */
    private OrgTeamFixture f;
    /**
     * Name of the entity type registered by commonServiceShowsEveryCurrentChildOfTheNamedEntity;
     * it stays null in the other tests, so undo leaves the metadata cache alone.
     */
    private String treeEntity;

    @AfterEach
    void undo() {
        f.close();
        if (treeEntity != null) {
            // Registers null under the same name to undo the registration, so a later test cannot
            // pick up this type.
            EntityMetadataCache.register(treeEntity, null);
        }
    }

    /**
     * The services read their settings, such as currentHRbuCaFunc or entityNumber, from the custom
     * parameters of a view whose form id is hrcs_permpreview.
     */
    private static FormView preview(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_permpreview");
        parameter.getCustomParams().putAll(params);
        return new FormView(parameter);
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated id, so a service that returns
     * the same node twice fails the test here.
     */
    private static Map<Long, TreeNodeBean> byId(List<TreeNodeBean> beans) {
        return beans.stream().collect(Collectors.toMap(TreeNodeBean::getId, b -> b));
    }

    @Test
    void orgTeamServiceShowsTheGrantedBranchAndTheAncestorsOfANode() {
        f = new OrgTeamFixture(3);
        TreeNodeService service = new OrgTeamServiceImpl();
        FormView view = preview(Map.of());

        // Children of f.root under f.project: only f.orgB comes back, marked as granted and
        // carrying f.project as its current structure project.
        List<TreeNodeBean> level1 = service.getHasAdminPermTreeNodeList(view, f.root, List.of(f.project), Collections.emptySet(), null, false);
        assertEquals(List.of(f.orgB), level1.stream().map(TreeNodeBean::getId).collect(Collectors.toList()));
        assertTrue(level1.get(0).isHasPerm());
        assertEquals(f.project, level1.get(0).getCurrentStructProject());

        // The chain runs from the root down to the node itself: root, orgB, orgB1.
        Map<Long, List<Pair<Long, String>>> parents = service.getNodeAllParents(view, List.of(f.orgB1), List.of(f.project, 0L));
        assertEquals(List.of(f.root, f.orgB, f.orgB1),
                parents.get(f.orgB1).stream().map(Pair::getLeft).collect(Collectors.toList()));
    }

    @Test
    void bizOrgServiceKeepsTheGrantedPathOfTheViewsDefaultStructure() {
        f = new OrgTeamFixture(3);
        // One view schema marked as default; each bizOrg call hangs an org under it through a
        // structure row.
        long viewId = save("bos_org_viewschema", "number", f.tag + "V", "isdefault", "1");
        long r = bizOrg("R", "R", 0L, viewId);
        long a = bizOrg("A", "R!A", r, viewId);
        long b = bizOrg("B", "R!B", r, viewId);
        long b1 = bizOrg("B1", "R!B!B1", b, viewId);
        // The admin group's scope for this view lists only b, so of the two children of r only b
        // is granted.
        DynamicObject scope = MemoryStore.newObject("hrcs_admingroupfunc");
        scope.set("admingroup", f.group);
        scope.set("bucafunc", viewId);
        scope.getDynamicObjectCollection("entryentity").addNew().set("org", b);
        new HRBaseServiceHelper("hrcs_admingroupfunc").saveOne(scope);
        TreeNodeService service = new BizOrgServiceImpl();
        FormView view = preview(Map.of("currentHRbuCaFunc", String.valueOf(viewId)));

        // a is missing because it is not granted; b is not a leaf because b1 lies below it.
        Map<Long, TreeNodeBean> level1 = byId(service.getHasAdminPermTreeNodeList(view, r, List.of(1L), null, null, false));
        assertEquals(Set.of(b), level1.keySet());
        assertTrue(level1.get(b).isHasPerm());
        assertFalse(level1.get(b).isLeaf());

        Map<Long, TreeNodeBean> level2 = byId(service.getHasAdminPermTreeNodeList(view, b, List.of(1L), null, null, false));
        assertEquals(Set.of(b1), level2.keySet());
        assertTrue(level2.get(b1).isHasPerm() && level2.get(b1).isLeaf());
        // a is kept only to check that it was saved; its absence from level1 shows that an
        // ungranted sibling is dropped.
        assertTrue(a > 0);
        // the top level lies above every structure row; the top org leads to the scope but is not granted
        Map<Long, TreeNodeBean> top = byId(service.getHasAdminPermTreeNodeList(view, 0L, List.of(1L), null, null, false));
        assertEquals(Set.of(r), top.keySet());
        assertFalse(top.get(r).isHasPerm());
    }

    /**
     * Saves an enabled org and a structure row with status C under the view; the long number
     * passes through the fixture's longNumber before it is stored.
     */
    private long bizOrg(String number, String longNumber, long parent, long viewId) {
        long org = save("bos_org", "number", f.tag + number, "name", new LocaleString("Biz " + number), "enable", "1");
        save("bos_org_structure", "org", org, "parent", parent, "view", viewId, "status", "C",
                "longnumber", f.longNumber(longNumber));
        return org;
    }

    @Test
    void commonServiceShowsEveryCurrentChildOfTheNamedEntity() {
        f = new OrgTeamFixture(3);
        // MemoryStore.nextId makes the entity name unique, so repeated runs never collide in the
        // metadata cache.
        treeEntity = "previewtree" + MemoryStore.nextId();
        MainEntityType type = new MainEntityType(treeEntity);
        type.setPrimaryKey(new LongProp("id"));
        type.addProperty(new TextProp("iscurrentversion"));
        EntityMetadataCache.register(treeEntity, type);
        // The last two arguments are the enable and iscurrentversion values: T2 is disabled, and
        // T3 is not the current version.
        long top = node("T", "T", 0L, "1", "1");
        long child = node("T1", "T.T1", top, "1", "1");
        long disabled = node("T2", "T.T2", top, "0", "1");
        node("T3", "T.T3", top, "1", "0");
        long grandChild = node("T11", "T.T1.T11", child, "1", "1");
        TreeNodeService service = new CommonTreeNodeServiceImpl();
        FormView view = preview(Map.of("entityNumber", treeEntity));

        Map<Long, TreeNodeBean> level1 = byId(service.getHasAdminPermTreeNodeList(view, top, List.of(1L), null, null, false));

        // T3 is absent because it is not current, while the disabled T2 is still shown as a
        // granted leaf with a label.
        assertEquals(Set.of(child, disabled), level1.keySet());
        assertFalse(level1.get(child).isLeaf());
        assertTrue(level1.get(disabled).isLeaf() && level1.get(disabled).isHasPerm());
        assertEquals("已停用", level1.get(disabled).getLabelPara().get(0).getLabel());
        // An empty project list still yields the full chain for a common tree.
        assertEquals(List.of(top, child, grandChild), service.getNodeAllParents(view, List.of(grandChild), List.of())
                .get(grandChild).stream().map(Pair::getLeft).collect(Collectors.toList()));
        // A tree without org classifies shows nothing.
        assertTrue(service.getHasAdminPermTreeNodeList(view, top, List.of(0L), null, null, false).isEmpty());
    }

    /**
     * Every node is saved with status C; the number gets the fixture tag, but the long number is
     * stored as given.
     */
    private long node(String number, String longNumber, long parent, String enable, String current) {
        return save(treeEntity, "number", f.tag + number, "name", new LocaleString(number), "enable", enable,
                "parent", parent, "longnumber", longNumber, "status", "C", "iscurrentversion", current);
    }
}
