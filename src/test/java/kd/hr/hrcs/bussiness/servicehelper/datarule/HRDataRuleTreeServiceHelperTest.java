/*
 * Tests the data-rule tree that HRDataRuleTreeServiceHelper builds on a TreeView. feedTheHost
 * saves one cloud, a base app with an extension app, an app with no forms, three entities with
 * forms and entity info, and one form link that has no entity info. The tests rebuild the tree,
 * expand cloud and app nodes by their "1_split_" and "2_split_" ids, and compare child texts.
 * RunModeServiceHelper's blacklist hides forms and is reset after each test.
 */
package kd.hr.hrcs.bussiness.servicehelper.datarule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The data-rule page builds its left tree through the helper, as its plugin does on load and on expand. */
class HRDataRuleTreeServiceHelperTest {

    /**
     * Prefixes every id and number, so records of separate test instances stay apart in the shared
     * memory store, which is never cleared here.
     */
    private final String tag = "ruletree" + MemoryStore.nextId();
    private final TreeView treeView = new TreeView();
    private final HRDataRuleTreeServiceHelper helper = new HRDataRuleTreeServiceHelper(treeView);
    private String cloud;
    private String app;
    private String ext;

    @BeforeEach
    void feedTheHost() {
        cloud = tag + "cloud";
        save("bos_devportal_bizcloud", "id", cloud, "name", new LocaleString("HR cloud"), "sequence", -1);
        app = tag + "app";
        ext = tag + "ext";
        String emptyApp = tag + "empty";
        // The base app has sequence 2 and the extension sequence 1, and the first test expects the
        // extension listed first.
        save("bos_devportal_bizapp", "id", app, "number", app, "name", new LocaleString("Core HR"), "cloud", cloud, "sequence", 2);
        save("bos_devportal_bizapp", "id", ext, "number", ext, "name", new LocaleString("Core HR ext"), "cloud", cloud,
                "masterid", app, "sequence", 1);
        // No sequence and no forms; the expanded cloud lists only the two other apps.
        save("bos_devportal_bizapp", "id", emptyApp, "number", emptyApp, "name", new LocaleString("Empty"), "cloud", cloud);
        // Tree-order rows give Contract index 1 and Employee index 2; Badge has none and the first
        // test expects it after both.
        entity("Employee", "emp", app, 2);
        entity("Contract", "con", app, 1);
        entity("Badge", "bdg", ext, null);
        // A form link with no entity info behind it, which the tree leaves out.
        save("bos_devportal_unitrelform", "bizapp", app, "form", tag + "gone");
    }

    @AfterEach
    void undo() {
        // Clears both blacklist sets so a form hidden in one test stays visible in the next.
        RunModeServiceHelper.setBlacklist(Set.of(), Set.of());
    }

    /**
     * Saves the form link, BillFormModel entity info, the entity object and, only when seq is
     * given, a tree-order row. The form id tag + number + "meta" is also what the blacklist takes.
     */
    private void entity(String name, String number, String appId, Integer seq) {
        String formId = tag + number + "meta";
        save("bos_devportal_unitrelform", "bizapp", appId, "form", formId);
        save("bos_entityinfo", "dentityid", formId, "modeltype", "BillFormModel");
        save("bos_entityobject", "id", tag + number, "number", tag + number, "dentityid", formId,
                "name", new LocaleString(name), "bizappid", appId, "istemplate", false);
        if (seq != null) {
            save("hrcs_entitytreecfg", "appid", appId, "number", tag + number, "index", seq);
        }
    }

    /**
     * Unlike the other test helpers, records are not tracked for deletion; the tag keeps them
     * apart.
     */
    private static void save(String entity, Object... pairs) {
        DynamicObject object = MemoryStore.newObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        new HRBaseServiceHelper(entity).saveOne(object);
    }

    /**
     * Throws NoSuchElementException when no child has the id.
     */
    private static TreeNode child(TreeNode parent, String id) {
        return parent.getChildren().stream().filter(node -> node.getId().equals(id)).findFirst().orElseThrow();
    }

    private static List<String> texts(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void theTreeShowsCloudsThenTheirAppsThenTheEntitiesInTreeOrder() {
        helper.reBuildWholeTree();

        TreeNode root = treeView.getRootNodes().get(0);
        // The root node id is the fixed "1010", and the same id gets the focus.
        assertEquals("1010", root.getId());
        assertEquals("1010", treeView.getTreeState().getFocusNode().get("id"));
        assertEquals("1_split_" + cloud, root.getChildren().get(0).getId());

        helper.handleExpandNodeClick("1_split_" + cloud);
        TreeNode cloudNode = child(root, "1_split_" + cloud);
        assertEquals(List.of("Core HR ext", "Core HR"), texts(cloudNode));

        helper.handleExpandNodeClick("2_split_" + app);
        TreeNode appNode = child(cloudNode, "2_split_" + app);
        // The app shows its extension app's forms too; forms without entity info are left out.
        assertEquals(List.of("Contract", "Employee", "Badge"), texts(appNode));
        // Entity nodes have null children, so they are leaves with nothing to expand.
        assertTrue(appNode.getChildren().stream().allMatch(node -> node.getChildren() == null));
    }

    @Test
    void entitiesWithoutTreeOrderAreSortedByNameAndHiddenEntitiesAreLeftOut() {
        helper.reBuildWholeTree();
        helper.handleExpandNodeClick("1_split_" + cloud);
        // Set after the cloud expand and before the ext expand; Badge's form is the ext app's only
        // form, so that app shows no children.
        RunModeServiceHelper.setBlacklist(Set.of(), Set.of(tag + "bdgmeta"));

        helper.handleExpandNodeClick("2_split_" + ext);
        TreeNode extNode = child(child(treeView.getRootNodes().get(0), "1_split_" + cloud), "2_split_" + ext);
        assertTrue(extNode.getChildren().isEmpty());

        RunModeServiceHelper.setBlacklist(Set.of(), Set.of());
        // Attendance also has no tree order. Expanding again refills the same extNode, and the two
        // entities come back by name, Attendance before Badge.
        entity("Attendance", "att", ext, null);
        helper.handleExpandNodeClick("2_split_" + ext);
        assertEquals(List.of("Attendance", "Badge"), texts(extNode));
    }
}
