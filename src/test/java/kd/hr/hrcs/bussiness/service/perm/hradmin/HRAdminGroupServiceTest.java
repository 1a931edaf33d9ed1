/*
 * Tests HRAdminGroupService's static and instance helpers against saved records and raw permission
 * tables. One test builds the admin-group tree for a scheme from page-cache inputs and checks the
 * nodes, the checked ids and the cached parent and child maps. Another writes operation logs and
 * permission logs and reads them back by app and item number. A third checks the excess units and
 * apps that sub-groups hold beyond their group. The last checks the order sorted puts classified
 * items in.
 */
package kd.hr.hrcs.bussiness.service.perm.hradmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The HR admin-group tree for scheme binding, its logs, excess-data check and sorting. */
class HRAdminGroupServiceTest {

    /**
     * Pairs are set in order, so a later value for the same field replaces an earlier one.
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

    @Test
    void buildsTheTreeBelowTheGroupAndCachesItsParentsAndChildren() {
        // A domain numbered hr; the groups that should appear in the tree are flagged isdomain "1"
        // and point at it.
        Object hr = save("bos_domain", "number", "hr").getPkValue();
        // A unique long-number prefix; descendants extend it with ".01" and ".01.01", so every
        // group in the tree starts with the top group's long number.
        String n = String.valueOf(MemoryStore.nextId());
        Object top = save("perm_admingroup", "name", LocaleString.fromMap(Map.of("zh_CN", "Top")), "longnumber", n,
                "level", 2, "isdomain", "1", "domain", hr).getPkValue();
        Object child = save("perm_admingroup", "name", LocaleString.fromMap(Map.of("zh_CN", "Child")), "longnumber", n + ".01",
                "level", 3, "parent", top, "isdomain", "1", "domain", hr).getPkValue();
        // ids of the host are beyond the int range, as their JSON in the page cache reads back as longs
        Object grandChild = save("perm_admingroup", "name", "hradmin admingroup", "id", 5_000_000_000L + MemoryStore.nextId(),
                "name", LocaleString.fromMap(Map.of("zh_CN", "Grand")),
                "longnumber", n + ".01.01", "level", 4, "parent", child, "isdomain", "1", "domain", hr).getPkValue();
        // The fourth group is flagged isdomain "0" and has no domain, which is why it is left out
        // of the tree.
        save("perm_admingroup", "name", LocaleString.fromMap(Map.of("zh_CN", "Other domain")), "longnumber", n + ".02",
                "level", 3, "parent", top, "isdomain", "0");
        FormView view = new FormView(new FormShowParameter());
        IPageCache pageCache = view.getPageCache();
        // The cache supplies the top group's long number, id and name, the justSub flag, and the
        // ids to check as a JSON array holding only the grandchild.
        pageCache.put("justSub", "1");
        pageCache.put("adminGroupLongNumber", n);
        pageCache.put("adminGroupId", String.valueOf(top));
        pageCache.put("adminGroupName", "Top");
        pageCache.put("toCheckNodeIds", "[" + grandChild + "]");
        TreeView tree = new TreeView();
        tree.setView(view);

        TreeNode root = new HRAdminGroupService().initAdminGroupTreeForScheme(tree, pageCache);

        assertEquals(String.valueOf(top), root.getId());
        assertEquals("Top", root.getText());
        // the nodes are added one by one, each naming its parent; the other domain's group is left out
        Map<String, TreeNode> nodes = tree.getRootNodes().stream().collect(Collectors.toMap(TreeNode::getId, t -> t));
        assertEquals(Set.of(String.valueOf(top), String.valueOf(child), String.valueOf(grandChild)), nodes.keySet());
        assertEquals(String.valueOf(top), nodes.get(String.valueOf(child)).getParentid());
        assertEquals("Grand", nodes.get(String.valueOf(grandChild)).getText());
        assertEquals(String.valueOf(child), nodes.get(String.valueOf(grandChild)).getParentid());
        assertEquals(List.of(String.valueOf(grandChild)), tree.getTreeState().getCheckedNodeIds());
        // Only the treeview key is marked as updated on the view.
        assertEquals(List.of("treeview"), view.getUpdatedKeys());
        // The child map lists every descendant of the top group, child and then grandchild; ids
        // are compared through String.valueOf because JSON may read them back as numbers.
        Map<?, ?> children = SerializationUtils.fromJsonString(pageCache.get("childNodeMap"), Map.class);
        assertEquals(List.of(String.valueOf(child), String.valueOf(grandChild)),
                ((List<?>) children.get(String.valueOf(top))).stream().map(String::valueOf).collect(Collectors.toList()));
        Map<?, ?> parents = SerializationUtils.fromJsonString(pageCache.get("parentNodeMap"), Map.class);
        assertEquals(String.valueOf(child), String.valueOf(parents.get(String.valueOf(grandChild))));
    }

    @Test
    void logsOperationsAndPermChangesOfAdminGroups() {
        // A cloud numbered HR and an app in it, whose number is made unique by n.
        Object cloud = save("bos_devportal_bizcloud", "number", "HR", "name", "HR cloud").getPkValue();
        String n = String.valueOf(MemoryStore.nextId());
        Object app = save("bos_devportal_bizapp", "name", "hradmin bizapp", "number", "hradminapp" + n, "cloud", cloud).getPkValue();

        // One operation log with true and "1", one with false and an empty string, both naming
        // group AG<n> and the app.
        HRAdminGroupService.writeOpLog(true, "1", "AG" + n, "hradminapp" + n);
        HRAdminGroupService.writeOpLog(false, "", "AG" + n, "hradminapp" + n);
        // Logs a permission change with before data "{}" and after data "{\"a\":1}"; the
        // permission log is expected to carry the app's cloud id.
        HRAdminGroupService.adminEvent2PermLog(String.valueOf(app), "save", "btnsave", "42", "AG" + n, "Group",
                "{}", "{\"a\":1}", "hradmintest", EnumPermBusiType.ADMIN_GROUP);
        // an unknown app is only logged, the caller goes on
        HRAdminGroupService.adminEvent2PermLog("hradminnosuchapp", "save", "btnsave", "43", "AG" + n, "Group",
                "{}", "{}", "hradmintest", EnumPermBusiType.ADMIN_GROUP);

        // Ordered by id, so logs[0] is the first writeOpLog call; its description names the group,
        // its object is perm_admingroup, and the second log carries the current user.
        DynamicObject[] logs = new HRBaseServiceHelper("bos_operationlog").queryOriginalArray("opdescription,bizobjid,userid",
                new QFilter[]{new QFilter("bizappid", "=", String.valueOf(app))}, "id");
        assertEquals(2, logs.length);
        assertTrue(logs[0].getString("opdescription").contains("AG" + n));
        assertEquals("perm_admingroup", logs[0].getString("bizobjid"));
        assertEquals(RequestContext.get().getCurrUserId(), logs[1].getLong("userid"));
        DynamicObject[] permLogs = new HRBaseServiceHelper("bd_log_perm").loadDynamicObjectArray(
                new QFilter[]{new QFilter("op_item_number", "=", "AG" + n)});
        // Only one permission log exists for AG<n>, which shows the call with the unknown app
        // wrote none.
        assertEquals(1, permLogs.length);
        assertEquals(String.valueOf(cloud), permLogs[0].getString("cloud_id"));
        assertEquals("{\"a\":1}", permLogs[0].getString("after_data"));
    }

    @Test
    void excessDataIsWhatSubGroupsHoldBeyondTheGroup() {
        // Both tables live on the permission route; ADD COLUMN IF NOT EXISTS adds the second
        // column when the table is already there.
        String[][] tables = {{"t_perm_admingroupbizunit", "fusergroupid BIGINT", "forgid BIGINT"},
                {"t_perm_admingroupapp", "fusergroupid BIGINT", "fappid VARCHAR(64)"}};
        for (String[] t : tables) {
            DB.execute(DBRoute.permission, "CREATE TABLE IF NOT EXISTS " + t[0] + " (" + t[1] + ")");
            DB.execute(DBRoute.permission, "ALTER TABLE " + t[0] + " ADD COLUMN IF NOT EXISTS " + t[2]);
        }
        long group = MemoryStore.nextId();
        long sub1 = MemoryStore.nextId();
        long sub2 = MemoryStore.nextId();
        // The group holds unit 1, sub1 holds units 1 and 2, and sub2 holds unit 3, so the units
        // beyond the group's are 2 and 3.
        Object[][] units = {{group, 1L}, {sub1, 1L}, {sub1, 2L}, {sub2, 3L}};
        for (Object[] u : units) {
            DB.update(DBRoute.permission, "insert into t_perm_admingroupbizunit (fusergroupid, forgid) values (?, ?)", u);
        }
        DB.update(DBRoute.permission, "insert into t_perm_admingroupapp (fusergroupid, fappid) values (?, ?)",
                new Object[]{sub2, "appX"});

        // Type 2 is used for business units and 4 for apps; for units, key_group lists the
        // sub-groups that hold excess data, here both of them.
        Map<String, Object> bizUnits = HRAdminGroupService.getExcessData(2, group, List.of(sub1, sub2));
        Map<String, Object> apps = HRAdminGroupService.getExcessData(4, group, List.of(sub1, sub2));

        assertEquals(Set.of(sub1, sub2), bizUnits.get("key_group"));
        assertTrue(bizUnits.values().stream().anyMatch(v -> v instanceof Set && ((Set<?>) v).containsAll(Set.of(2L, 3L))
                && !((Set<?>) v).contains(1L)));
        // The group has no apps, so sub2's appX is excess.
        assertTrue(apps.values().stream().anyMatch(v -> v instanceof Set && ((Set<?>) v).contains("appX")));
    }

    @Test
    void sortsPresetClassesFirstThenPresetItemsThenNumbers() {
        // A classify with the fixed id 1010 and number Z; items 1010 mark rows in that class.
        Object preset = save("hrcs_otclassify", "id", 1010L, "number", "Z");
        Object a = save("hrcs_otclassify", "number", "A").getPkValue();
        Object b = save("hrcs_otclassify", "number", "B").getPkValue();
        List<DynamicObject> items = new ArrayList<>();
        // Each row gives a classify, an item number and the preset flag.
        Object[][] rows = {{b, "b2", false}, {a, "a2", false}, {a, "a1", false}, {1010L, "p2", false}, {1010L, "p9", true}};
        for (Object[] r : rows) {
            DynamicObject item = new HRBaseServiceHelper("hradmin_otitem").generateEmptyDynamicObject();
            item.set("otclassify", r[0]);
            item.set("number", r[1]);
            item.set("issyspreset", r[2]);
            items.add(item);
        }

        // Sorts the list in place: p9 (class 1010, flagged preset) comes before p2 (class 1010),
        // then class A's a1 and a2, then class B's b2, although class Z's number alone would place
        // it last.
        HRAdminGroupService.sorted(items);

        assertEquals(List.of("p9", "p2", "a1", "a2", "b2"),
                items.stream().map(i -> i.getString("number")).collect(Collectors.toList()));
    }
}
