/*
 * Tests AdminGroupService against a simulated admin-group detail page. Page registers the page's
 * entity type with its org entry and builds a FormView whose custom params carry the group id,
 * parent id and level. It registers the trees, searches, tab and basedata edit under the keys the
 * service looks up, and binds one plugin to that view. Each test builds a Page, takes a service
 * from its plugin and feeds it records saved through HRBaseServiceHelper or rows put straight into
 * permission and meta tables. Results are read back from the page cache as JSON sets, from the
 * tree states, the entry rows of the model and the forms the view has shown.
 */
package kd.hr.hrcs.bussiness.service.perm.hradmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The admin-group edit page's business-unit trees, org and function F7s, app range. */
class AdminGroupServiceTest {

    /** The edit page's plugin of the host, listening to the trees, tabs and F7s. */
    static final class Plugin extends AbstractBasePlugIn
            implements TreeNodeQueryListener, TreeNodeCheckListener, TabSelectListener, BeforeF7SelectListener {
    }

    /** The edit page on the stand-in's form: its org entry as the page's metadata gives it. */
    static final class Page {
        final FormShowParameter parameter = new FormShowParameter();
        final FormView view;
        final IPageCache cache;
        final IDataModel model;
        final Plugin plugin = new Plugin();

        Page(String groupId, String parentId, String level) {
            // The entry's three properties, struct, orgname and orgrange, are the row fields that
            // setOrgName writes and showOrgF7 reads in the second test.
            EntryType orgEntry = new EntryType("orgentry");
            for (String field : new String[]{"struct", "orgname", "orgrange"}) {
                orgEntry.addProperty(new DynamicProperty(field));
            }
            MainEntityType pageType = new MainEntityType("hrcs_admingroupdetail");
            pageType.addProperty(new EntryProp("orgentry", orgEntry));
            // The type is registered before the form id is set and the view is created below, so
            // the model built for the view can find it.
            EntityMetadataCache.register("hrcs_admingroupdetail", pageType);
            parameter.setFormId("hrcs_admingroupdetail");
            // These custom params are put in before the FormView is built from this parameter, so
            // the view sees all three values from the start.
            parameter.getCustomParams().put("adminGroupId", groupId);
            parameter.getCustomParams().put("adminGroupParentId", parentId);
            parameter.getCustomParams().put("level", level);
            view = new FormView(parameter);
            cache = view.getPageCache();
            model = view.getModel();
            // The left tree lists units to pick and the right tree lists the selected ones;
            // setView ties each tree's state to this view, so checks made by the service show in
            // getTreeState.
            for (String key : new String[]{"orgtreehr", "selectedorgtreehr"}) {
                TreeView tree = new TreeView();
                tree.setKey(key);
                tree.setView(view);
                view.registerControl(key, tree);
            }
            view.registerControl("bizleftsearchhr", new Search());
            view.registerControl("bizrightsearchhr", new Search());
            view.registerControl("tabap", new Tab());
            view.registerControl("bucarange", new BasedataEdit());
            // The plugin is bound last, after every control is registered, so a service built from
            // it reaches the same view and controls.
            plugin.setView(view);
        }

        /**
         * Each call creates a new service over the shared plugin and log; the tests call it once
         * per page.
         */
        AdminGroupService service() {
            return new AdminGroupService(plugin, LogFactory.getLog(AdminGroupServiceTest.class));
        }
    }

    @AfterEach
    void unregister() {
        // Overwrites the registration with null after each test, so the next test's Page registers
        // its own type.
        EntityMetadataCache.register("hrcs_admingroupdetail", null);
    }

    /**
     * keyValues alternate field name and value; an odd count throws at keyValues[i + 1]. The saved
     * object is returned so callers can read getPkValue.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        helper.saveOne(object);
        return object;
    }

    /**
     * Joins id, name, long number, a false flag and the name again with "_split_"; record("11",
     * "(S01) Sales", "01") gives "11_split_(S01) Sales_split_01_split_false_split_(S01) Sales".
     */
    private static String record(String id, String name, String longNumber) {
        return id + "_split_" + name + "_split_" + longNumber + "_split_false_split_" + name;
    }

    @Test
    void searchedUnitsAreCheckedWhenTheRootIsCheckedInSearchMode() {
        // Group 900 under parent 800 at level 3.
        Page page = new Page("900", "800", "3");
        AdminGroupService service = page.service();
        // The service is initialized before any search or check event is sent to it.
        service.initialize();
        // Three units; the search for "Sales" matches the first two by name and leaves Finance
        // (13) out.
        List<AdminGroupOrgSearchBean> source = List.of(
                new AdminGroupOrgSearchBean("11", "(S01) Sales", "01", false, record("11", "(S01) Sales", "01"), "S01"),
                new AdminGroupOrgSearchBean("12", "(S02) Sales East", "01 02", false, record("12", "(S02) Sales East", "01 02"), "S02"),
                new AdminGroupOrgSearchBean("13", "(F01) Finance", "03", false, record("13", "(F01) Finance", "03"), "F01"));
        // The left search reads its source rows from the page cache as JSON under this key.
        page.cache.put("bizLeftSourceHR", SerializationUtils.toJsonString(source));

        ((Search) page.view.getControl("bizleftsearchhr")).search("Sales");
        TreeView left = page.view.getControl("orgtreehr");
        // Checking the root node "-1" while a search is active checks only the matched units, 11
        // and 12, in both the cached set and the tree state.
        service.treeNodeCheck(new TreeNodeCheckEvent(left, "-1", true));

        Set<?> checked = SerializationUtils.fromJsonString(page.cache.get("orgTreeLeftNodeIdsHR"), Set.class);
        assertEquals(Set.of("11", "12"), checked);
        assertTrue(left.getTreeState().getCheckedNodeIds().containsAll(List.of("11", "12")));

        // unchecking the root clears the checks and the checked set
        service.treeNodeCheck(new TreeNodeCheckEvent(left, "-1", false));
        assertTrue(left.getTreeState().getCheckedNodeIds().isEmpty());

        // ids to add and to delete are kept in the page cache
        service.updateAddCache(Set.of("21", "22"), true, "biz_add_idsHR");
        service.updateAddCache(Set.of("21"), false, "biz_add_idsHR");
        assertEquals(Set.of("22"), SerializationUtils.fromJsonString(page.cache.get("biz_add_idsHR"), Set.class));
    }

    @Test
    void orgRangeF7AndFunctionRangeOfTheGroup() {
        // The group id only has to be unique; no group record is saved, and the range refers to it
        // by id alone.
        long group = MemoryStore.nextId();
        long func = (Long) save("hbss_hrbucafunc", "name", "grpedit hrbucafunc", "number", "F" + group).getPkValue();
        long org1 = (Long) save("haos_adminorg", "name", "A").getPkValue();
        long org2 = (Long) save("haos_adminorg", "name", "B").getPkValue();
        HRBaseServiceHelper funcHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        DynamicObject range = funcHelper.generateEmptyDynamicObject();
        range.set("admingroup", group);
        range.set("bucafunc", func);
        // Two entry rows in order org1, org2, which is the order queryBuRange is expected to
        // return them in.
        range.getDynamicObjectCollection("entryentity").addNew().set("org", org1);
        range.getDynamicObjectCollection("entryentity").addNew().set("org", org2);
        funcHelper.saveOne(range);
        Page page = new Page(String.valueOf(group), "800", "3");
        AdminGroupService service = page.service();

        // The map is keyed by the function id as a string; its values are compared through
        // toString because the test does not fix their type.
        Map<String, List<Object>> buRange = service.queryBuRange(group);
        assertEquals(List.of(org1, org2), buRange.get(String.valueOf(func)).stream()
                .map(o -> Long.valueOf(o.toString())).collect(Collectors.toList()));
        // cached for the page: data added later is not seen
        funcHelper.saveOne(range);
        assertEquals(buRange.keySet(), service.queryBuRange(group).keySet());

        long team1 = (Long) save("haos_adminorgteam", "name", "Team one").getPkValue();
        long team2 = (Long) save("haos_adminorgteam", "name", "Team two").getPkValue();
        // The index of the new row is what setOrgName fills and what getValue reads below.
        int row = page.model.createNewEntryRow("orgentry");
        // Names are joined with ";" between them, while ids each get a trailing ";": two teams
        // give "Team one;Team two" and "<team1>;<team2>;".
        service.setOrgName(new ListSelectedRowCollection(team1, team2));
        assertEquals("Team one;Team two", page.model.getValue("orgname", row));
        assertEquals(team1 + ";" + team2 + ";", page.model.getValue("orgrange", row));

        // An enabled structure project; the level and the row's struct have to be set before
        // showOrgF7 so the F7 carries the struct's id.
        long struct = (Long) save("haos_structproject", "name", "grpedit structproject", "number", "S" + group, "enable", "1").getPkValue();
        page.model.setValue("level", 3);
        page.model.setValue("struct", new HRBaseServiceHelper("haos_structproject").loadOne(struct), row);
        service.showOrgF7();
        // showOrgF7 opens a list F7 on haos_adminorghrf7 that preselects the row's orgrange ids,
        // answers to the adminOrgF7CallBack action and passes the struct ids as a JSON array.
        ListShowParameter f7 = (ListShowParameter) page.view.getShownForms().get(0);
        assertEquals("haos_adminorghrf7", f7.getBillFormId());
        assertEquals(List.of(team1, team2), List.of(f7.getSelectedRows()));
        assertEquals("adminOrgF7CallBack", f7.getCloseCallBack().getActionId());
        assertEquals("[" + struct + "]", f7.getCustomParam("struct_project_ids"));
        assertTrue(service.getOrgStructList().stream().anyMatch(s -> s.getLong("id") == struct));
    }

    @Test
    void appRangeOfTheGroupAndTheHrFunctionsOfItsApps() {
        // Each entry holds a route, a table name, then columns: the first column creates the table
        // and the rest are added with ADD COLUMN IF NOT EXISTS, so a table left from an earlier
        // run still gets every column.
        String[][] tables = {{"meta", "t_meta_appruntime", "fid VARCHAR(64)", "fappid VARCHAR(64)", "fseq INT", "fcloudid VARCHAR(64)"},
                {"meta", "t_meta_bizcloud", "fid VARCHAR(64)", "fseq INT", "fnumber VARCHAR(64)"},
                {"permission", "t_perm_admingroupapp", "fusergroupid BIGINT", "fappid VARCHAR(64)"}};
        for (String[] t : tables) {
            DB.execute(DBRoute.of(t[0]), "CREATE TABLE IF NOT EXISTS " + t[1] + " (" + t[2] + ")");
            for (int i = 3; i < t.length; i++) {
                DB.execute(DBRoute.of(t[0]), "ALTER TABLE " + t[1] + " ADD COLUMN IF NOT EXISTS " + t[i]);
            }
        }
        long group = MemoryStore.nextId();
        // App and cloud ids are built from this unique number, so rows from other runs do not
        // match.
        String n = String.valueOf(group);
        // One cloud numbered HR with two apps, a (sequence 2) and b (sequence 1), and both apps
        // assigned to the group.
        DB.update(DBRoute.of("meta"), "insert into t_meta_bizcloud (fid, fseq, fnumber) values (?, ?, ?)", new Object[]{"c" + n, 1, "HR"});
        DB.update(DBRoute.of("meta"), "insert into t_meta_appruntime (fid, fappid, fseq, fcloudid) values (?, ?, ?, ?)",
                new Object[]{"a" + n, "a" + n, 2, "c" + n});
        DB.update(DBRoute.of("meta"), "insert into t_meta_appruntime (fid, fappid, fseq, fcloudid) values (?, ?, ?, ?)",
                new Object[]{"b" + n, "b" + n, 1, "c" + n});
        DB.update(DBRoute.permission, "insert into t_perm_admingroupapp (fusergroupid, fappid) values (?, ?)", new Object[]{group, "a" + n});
        DB.update(DBRoute.permission, "insert into t_perm_admingroupapp (fusergroupid, fappid) values (?, ?)", new Object[]{group, "b" + n});
        // An enabled function reaches app a through a business type, and that type's app link is
        // enabled with status C.
        long func = (Long) save("hbss_hrbucafunc", "name", "grpedit hrbucafunc", "number", "F" + n, "enable", "1").getPkValue();
        Object type = save("hbss_bussinesstype", "name", "grpedit bussinesstype", "controlfuntype", func).getPkValue();
        save("hbss_appbusinesstype", "app", "a" + n, "businesstype", type, "enable", "1", "status", "C");
        Page page = new Page(n, "800", "3");
        AdminGroupService service = page.service();

        // Both calls use parent 800, the group and level 3.
        Set<String> apps = service.buildCloudApp(800L, group, 3);
        Set<String> functions = service.buildAssignedHRBUCaCache(800L, group, 3);

        // Each entry is "<cloud id>|<app id>"; assertEquals on two sets compares contents only,
        // not order.
        assertEquals(new LinkedHashSet<>(List.of("c" + n + "|b" + n, "c" + n + "|a" + n)), apps);
        // Only the function linked to app a is found, and the same set is also kept in the page
        // cache under allAssignedHRBuCa.
        assertEquals(Set.of(String.valueOf(func)), functions);
        assertEquals(Set.of(String.valueOf(func)), SerializationUtils.fromJsonString(page.cache.get("allAssignedHRBuCa"), Set.class));
        // level 1 has no app range
        assertTrue(service.buildCloudApp(0L, group, 1).isEmpty());
    }

    @Test
    void theBusinessUnitTreesOfViewElevenKeepAllUnitsAfterASearchAndTheSubUnitsOfAFrozenOne() {
        // A unique prefix for the org numbers, so search matches and long numbers come only from
        // this run.
        String tag = "h22" + MemoryStore.nextId();
        // View schema 11, marked as the default with tree type "11", is the view under which unit
        // stores the structure rows.
        DynamicObject view = MemoryStore.newObject("bos_org_viewschema");
        view.set("id", 11L);
        view.set("treetype", "11");
        view.set("isdefault", "1");
        new HRBaseServiceHelper("bos_org_viewschema").saveOne(view);
        // Builds root R with children A and F, where F is frozen ("1") and holds F1; long numbers
        // join the numbers with "!".
        long root = unit(tag + "R", 0L, tag + "R", "0");
        long kept = unit(tag + "A", root, tag + "R!A", "0");
        long frozen = unit(tag + "F", root, tag + "R!F", "1");
        long sub = unit(tag + "F1", frozen, tag + "R!F!F1", "0");
        long parent = MemoryStore.nextId();
        long group = MemoryStore.nextId();
        // The parent group holds unit A; the group under test holds the frozen unit F and its
        // sub-unit F1.
        save("hrcs_admingroupfile", "admingroup", parent, "org", kept);
        save("hrcs_admingroupfile", "admingroup", group, "org", frozen);
        save("hrcs_admingroupfile", "admingroup", group, "org", sub);
        Page page = new Page(String.valueOf(group), String.valueOf(parent), "2");
        AdminGroupService service = page.service();
        service.initialize();
        // Builds the left tree from view 11 for the parent group at level 2.
        service.initUnitTree("11", parent, 2, true);

        // a super-level group: clearing the left search shows all units again, not the parent group's
        Search search = page.view.getControl("bizleftsearchhr");
        // After searching for A and then clearing the search, the first root node's only child is
        // the root unit R, not the parent group's A alone.
        search.search(tag + "A");
        search.search("");
        TreeView left = page.view.getControl("orgtreehr");
        assertEquals(List.of(String.valueOf(root)), left.getRootNodes().get(0).getChildren().stream()
                .map(TreeNode::getId).collect(Collectors.toList()));

        // ticking the frozen unit on the right tree, with its sub-units, ticks them too
        service.buildSelectedOrgTree(group, "11", 2);
        page.model.setValue("bizrightincludesubhr", true);
        service.treeNodeCheck(new TreeNodeCheckEvent(page.view.getControl("selectedorgtreehr"), String.valueOf(frozen), true));
        assertEquals(Set.of(String.valueOf(frozen), String.valueOf(sub)),
                SerializationUtils.fromJsonString(page.cache.get("orgTreeRightNodeIdsHR"), Set.class));
    }

    /** An enabled business unit with its structure row in view 11. */
    private static long unit(String number, long parent, String longNumber, String frozen) {
        // Saves an enabled org whose number doubles as its name, then its structure row in view 11
        // with parent, long number and freeze flag; returns the org id.
        long org = (Long) save("bos_org", "number", number, "name", number, "enable", "1").getPkValue();
        save("bos_org_structure", "view", 11L, "org", org, "parent", parent, "longnumber", longNumber, "isfreeze", frozen);
        return org;
    }
}
