/*
 * Tests KeywordMappingServiceHelper across the data behind contract templates. It covers reading,
 * grouping and deleting keyword mappings, merging placeholder words into mapping entries, and
 * checking placeholders in a generated .docx file. It also binds placeholders to enabled common
 * variables by name, builds a value-object tree into the page cache along with its display paths,
 * and upgrades filter conditions and root-row flags. Every test saves its own records under
 * numbers made unique with System.nanoTime, and none of them are deleted afterwards.
 */
package kd.hr.hrcs.bussiness.servicehelper.econtract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingEntryParam;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;
import kd.hr.hrcs.common.constants.econtract.EContractConstant;

/** Keyword mapping, placeholder check, auto-binding, value-object tree, upgrade. */
class KeywordMappingServiceHelperTest {

    static {
        // as src/test/resources/log4j2.component.properties, for runs that do not put test resources on the class path
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    /**
     * Returns the saved object, not its key, so callers read getPkValue when they need the id.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(object);
        return object;
    }

    /**
     * Each row is {entitynumber, entityfield, wordfield}, optionally followed by {relateentityid,
     * filtercondition}. row[3] goes through Long.valueOf, so it must be numeric, and a row of
     * exactly four elements throws at row[4].
     */
    private static DynamicObject mapping(String formNumber, long templateId, String[]... rows) {
        DynamicObject mapping = new HRBaseServiceHelper("hrcs_keywordmapping").generateEmptyDynamicObject();
        mapping.set("formnumber", formNumber);
        mapping.set("contempid", templateId);
        for (String[] row : rows) {
            DynamicObject entry = mapping.getDynamicObjectCollection("entryentity").addNew();
            entry.set("entitynumber", row[0]);
            entry.set("entityfield", row[1]);
            entry.set("wordfield", row[2]);
            if (row.length > 3) {
                entry.set("relateentityid", Long.valueOf(row[3]));
                entry.set("filtercondition", row[4]);
            }
        }
        new HRBaseServiceHelper("hrcs_keywordmapping").saveOne(mapping);
        return mapping;
    }

    @Test
    void mappingIsReadByFormAndTemplateAndGroupedByEntity() {
        // A unique form number keeps mappings of earlier runs out of the lookups.
        String form = "kw_form_" + System.nanoTime();
        mapping(form, 11L, new String[]{"e1", "f1", "${a}"}, new String[]{"e2", "g1", "${b}"},
                new String[]{"e1", "f2", "${c}"}, new String[]{"e2", "g2", "${d}"});
        mapping(form, 12L, new String[]{"e9", "x", "${z}"});

        DynamicObject found = KeywordMappingServiceHelper.selectKeywordMapping(form, 11L);
        DynamicObjectCollection entries = found.getDynamicObjectCollection("entryentity");
        assertEquals(4, entries.size());
        // Groups entries by entitynumber and joins their entityfield values in entry order, for
        // example e1 from f1 and f2 gives "f1,f2".
        Map<String, String> byEntity = KeywordMappingServiceHelper.getMapFromKeywordMapping(entries);
        assertEquals(2, byEntity.size());
        assertEquals("f1,f2", byEntity.get("e1"));
        assertEquals("g1,g2", byEntity.get("e2"));

        // Deletes only the template 11 mapping and reports one; the template 12 mapping of the
        // same form is still loaded afterwards.
        assertEquals(1, KeywordMappingServiceHelper.deleteKeywordMapping(form, 11L));
        assertNull(KeywordMappingServiceHelper.selectKeywordMapping(form, 11L));
        assertEquals("e9", KeywordMappingServiceHelper.loadKeywordMapping(form, 12L)
                .getDynamicObjectCollection("entryentity").get(0).getString("entitynumber"));
    }

    @Test
    void compareKeywordKeepsMatchedEntriesAndAddsTheNewWords() {
        DynamicObject mapping = mapping("kw_cmp_" + System.nanoTime(), 13L, new String[]{"e1", "f1", "A"},
                new String[]{"e1", "f2", "X"});
        DynamicObjectCollection entries = mapping.getDynamicObjectCollection("entryentity");
        // A mutable LinkedHashSet, because the call below removes words that already have an
        // entry.
        Set<String> words = new LinkedHashSet<>(Arrays.asList("A", "B", "C"));

        // With the flag false, the entry for A is kept as the same object, the entry for X is
        // dropped, and B and C get new entries with distinct ids.
        DynamicObjectCollection kept = KeywordMappingServiceHelper.compareKeyword(words, entries, false);
        assertEquals(3, kept.size());
        assertSame(entries.get(0), kept.get(0));
        assertEquals("B", kept.get(1).getString("wordfield"));
        assertEquals("C", kept.get(2).getString("wordfield"));
        assertNotEquals(kept.get(1).getLong("id"), kept.get(2).getLong("id"));
        assertEquals(new LinkedHashSet<>(Arrays.asList("B", "C")), words);

        // With no words and the flag true, both entries come back, and the second is a copy under
        // a new id.
        DynamicObjectCollection copied = KeywordMappingServiceHelper.compareKeyword(new LinkedHashSet<>(), entries, true);
        assertEquals(2, copied.size());
        assertEquals("f2", copied.get(1).getString("entityfield"));
        assertNotEquals(entries.get(1).getLong("id"), copied.get(1).getLong("id"));
    }

    /**
     * Writes the text as one run of one paragraph into a temporary .docx deleted on exit, and
     * returns its absolute path.
     */
    private static String docx(String text) throws Exception {
        File file = Files.createTempFile("kwmapping", ".docx").toFile();
        file.deleteOnExit();
        try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
            document.createParagraph().createRun().setText(text);
            document.write(out);
        }
        return file.getAbsolutePath();
    }

    @Test
    void placeholderCheckListsTheWordsOrTheMalformedOnes() throws Exception {
        // Words come back in document order with the ${} markers kept.
        CheckVariableResp good = KeywordMappingServiceHelper.keyWordCheck(docx("Dear ${name}, you join ${dept}."), true);
        assertTrue(good.getCheckResult());
        assertEquals(Arrays.asList("${name}", "${dept}"), good.getSuccessWords());

        // The unclosed "${pay end" is the only error word, and once the check fails the success
        // list is null rather than empty.
        CheckVariableResp bad = KeywordMappingServiceHelper.keyWordCheck(docx("Dear ${name}, salary ${pay end"), true);
        assertFalse(bad.getCheckResult());
        assertEquals(Arrays.asList("${pay end"), bad.getErrorWords());
        assertNull(bad.getSuccessWords());

        File text = Files.createTempFile("kwmapping", ".txt").toFile();
        text.deleteOnExit();
        Files.writeString(text.toPath(), "plain text ${name}");
        // A plain text file is rejected with KDBizException, even though it contains a well-formed
        // placeholder.
        assertThrows(KDBizException.class, () -> KeywordMappingServiceHelper.keyWordCheck(text.getAbsolutePath(), true));
    }

    /**
     * langValues alternate language code and name; the variable's key is returned.
     */
    private static long variable(String mainEntity, String enable, String multilang, String... langValues) {
        LocaleString name = new LocaleString();
        for (int i = 0; i < langValues.length; i += 2) {
            name.put(langValues[i], langValues[i + 1]);
        }
        return (Long) save("hrcs_commonvariable", "mainentity", mainEntity, "enable", enable, "multilang", multilang,
                "name", name).getPkValue();
    }

    @Test
    void placeholdersBindToTheOneEnabledVariableOfTheirName() {
        String main = "kw_main_" + System.nanoTime();
        // Only this variable is multilingual and carries the name in three languages; the test
        // expects its bound language to be "zh_CN".
        long name = variable(main, "1", "1", "en_US", "姓名", "zh_CN", "姓名", "GLang", "姓名");
        // Enabled and not multilingual, so the test expects a bound id with a null language; the
        // disabled variable of the same name below is passed over.
        long dept = variable(main, "1", "0", "zh_CN", "部门");
        variable(main, "0", "0", "zh_CN", "部门");
        // Two enabled variables carry this name, in different languages, and the test expects the
        // word to stay unbound.
        variable(main, "1", "0", "zh_CN", "职位");
        variable(main, "1", "0", "en_US", "职位");

        KeyWordMappingParam param = KeywordMappingServiceHelper.matchingVariable(
                Arrays.asList("${姓名}", "${部门}", "${职位}", "${未知}"), main);
        List<KeyWordMappingEntryParam> entries = param.getEntryParam();
        assertEquals(4, entries.size());
        assertEquals(Long.valueOf(name), entries.get(0).getCommonVarId());
        assertEquals("zh_CN", entries.get(0).getLang());
        assertEquals(Long.valueOf(dept), entries.get(1).getCommonVarId());
        assertNull(entries.get(1).getLang());
        assertNull(entries.get(2).getCommonVarId());
        // Words with no variable still get an entry that keeps the word and has no id, so all four
        // words come back in input order.
        assertEquals("${未知}", entries.get(3).getWordField());
        assertNull(entries.get(3).getCommonVarId());
    }

    /** A value-object tree: root (main entity) -> [employee -> [alias node], contracts entry]. */
    private static long[] tree(String main) {
        // The main entity is saved with its number as its id, so the helper can find it by that
        // string.
        DynamicObject mainObject = new HRBaseServiceHelper("hbp_entityobject").generateEmptyDynamicObject();
        mainObject.set("id", main);
        mainObject.set("number", main);
        mainObject.set("name", new LocaleString("Main Entity"));
        new HRBaseServiceHelper("hbp_entityobject").saveOne(mainObject);
        // Saving the main entity twice still leaves getRootId returning one numeric id.
        KeywordMappingServiceHelper.saveMainEntity(main);
        KeywordMappingServiceHelper.saveMainEntity(main);
        long root = Long.parseLong(KeywordMappingServiceHelper.getRootId(main));
        DynamicObject employee = save("hbp_entityobject", "number", "hrpi_employee", "name", new LocaleString("Employee"));
        // Create times of 1000, 2000 and 3000 ms fix the order the tree is expected in: employee,
        // then the Contracts entry, then the alias below employee.
        long emp = (Long) save("hrcs_tplvariableconfig", "parentid", root, "sonentity", employee, "isentry", "0",
                "createtime", new Date(1000), "rule", "{\"filterRow\":[]}").getPkValue();
        // No son entity but an entry name, which the tree shows as "Contracts".
        long entry = (Long) save("hrcs_tplvariableconfig", "parentid", root, "isentry", "0", "entryname", "Contracts",
                "createtime", new Date(2000)).getPkValue();
        // Child of the employee row, shown by its alias "Manager".
        long alias = (Long) save("hrcs_tplvariableconfig", "parentid", emp, "sonentity", employee,
                "sonentityalias", "Manager", "isentry", "0", "createtime", new Date(3000)).getPkValue();
        return new long[]{root, emp, entry, alias};
    }

    @Test
    void entityTreeIsBuiltUnderTheRootInCreationOrder() {
        String main = "kw_tree_" + System.nanoTime();
        long[] ids = tree(main);
        FormView view = new FormView(new FormShowParameter());
        // Registers the two controls under the keys initEntityTree works with.
        view.registerControl("treeviewap", new TreeView());
        view.registerControl("fieldmptreeap", new CustomControl());
        IPageCache pageCache = view.getPageCache();

        TreeNode focus = new TreeNode("0", String.valueOf(ids[0]), "Main");
        // With "1" as the last argument nothing reaches the page cache; with "0" the tree is
        // stored as JSON under "treeNodeInfos".
        KeywordMappingServiceHelper.initEntityTree(focus, view, String.valueOf(ids[0]), "Main", "1");
        assertTrue(pageCache.getAll().isEmpty());
        KeywordMappingServiceHelper.initEntityTree(focus, view, String.valueOf(ids[0]), "Main", "0");

        JSONObject root = JSON.parseObject(pageCache.get("treeNodeInfos"));
        JSONArray children = root.getJSONArray("children");
        assertEquals("Employee", children.getJSONObject(0).getString("text"));
        assertEquals("Contracts", children.getJSONObject(1).getString("text"));
        assertEquals("Manager", children.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("text"));

        // The path starts at the main entity's name and follows son-entity names, so the alias
        // node ends in "Employee", not in its alias.
        assertEquals("Main Entity.Employee.Employee",
                KeywordMappingServiceHelper.getdisplayEntityPath(ids[3], new ArrayList<>(), null));
    }

    @Test
    void entityPathContinuesThroughARowMissingFromTheGivenMap() {
        long[] ids = tree("kw_path_" + System.nanoTime());
        // A map of config rows by id; removing the employee row checks that the path lookup still
        // gets past it to the root.
        Map<Long, DynamicObject> partial = KeywordMappingServiceHelper.getAllTplVariableConfigMap();
        partial.remove(ids[1]);
        // Names are listed from the given node up to the main entity, the reverse order of the
        // display path.
        ArrayList<String> path = KeywordMappingServiceHelper.getEntityLongPath(ids[3], new ArrayList<>(), partial);
        assertEquals(Arrays.asList("Employee", "Employee", "Main Entity"), path);
    }

    @Test
    void upgradeRewrapsTheRootFilterOfContractApplyMappings() {
        String condition = "{\"filterRow\":[{\"fieldName\":\"name\",\"compareType\":\"=\",\"value\":[{\"value\":\"Tom\"}]}]}";
        // The first row has relateentityid 0 and a bare filter; the second has 5 and an empty
        // condition.
        DynamicObject old = mapping("kw_upg_" + System.nanoTime(), 14L,
                new String[]{"hlcm_contractapplybase", "name", "${n}", "0", condition},
                new String[]{"hlcm_contractapplybase", "age", "${a}", "5", ""});

        // Rewrites contract-apply rows with relateentityid 0 to ROOT_ID and nests their filter
        // under the ROOT_ID key; the row with 5 keeps its id.
        KeywordMappingServiceHelper.updateMainEntityFilterConditionNew();
        DynamicObjectCollection entries = new HRBaseServiceHelper("hrcs_keywordmapping").queryOne(old.getPkValue())
                .getDynamicObjectCollection("entryentity");
        assertEquals(EContractConstant.ROOT_ID.longValue(), entries.get(0).getLong("relateentityid"));
        JSONObject wrapped = JSON.parseObject(entries.get(0).getString("filtercondition"));
        assertEquals("Tom", wrapped.getJSONObject(EContractConstant.ROOT_ID.toString()).getJSONArray("filterRow")
                .getJSONObject(0).getJSONArray("value").getJSONObject(0).getString("value"));
        assertEquals(5L, entries.get(1).getLong("relateentityid"));
        // The description starts with the given text and a CRLF, followed by a fixed label.
        String desc = KeywordMappingServiceHelper.buildFilterDesc("mapped", "hlcm_contractapplybase",
                entries.get(0).getString("filtercondition"), EContractConstant.ROOT_ID.toString());
        assertTrue(desc.startsWith("mapped\r\n过滤条件："), desc);
        // Only the upgraded row has a condition, so the map has a single entry.
        assertEquals(1, KeywordMappingServiceHelper.getEntityIdFilterConditionMap(entries).size());
        assertNotEquals(0, new HRBaseServiceHelper("hrcs_keywordmapping").count(new QFilter[]{
                new QFilter("entryentity.relateentityid", "=", EContractConstant.ROOT_ID)}));
    }

    @Test
    void upgradeFlagIsSetOnceOnTheRootRow() {
        String main = "kw_flag_" + System.nanoTime();
        KeywordMappingServiceHelper.saveMainEntity(main);
        // Code "1" sets entityupgradflag to "1"; code "2" later sets variableupgradflag, and again
        // stores "1", not the code.
        KeywordMappingServiceHelper.updateModelUpgradFlag(main, "1");
        DynamicObject root = KeywordMappingServiceHelper.getTplVariableMainEntity(main);
        assertEquals("1", root.getString("entityupgradflag"));
        assertNull(root.getString("variableupgradflag"));
        KeywordMappingServiceHelper.updateModelUpgradFlag(main, "2");
        assertEquals("1", KeywordMappingServiceHelper.getTplVariableMainEntity(main).getString("variableupgradflag"));
        // A main entity with no root row makes getRootId throw KDBizException.
        assertThrows(KDBizException.class, () -> KeywordMappingServiceHelper.getRootId("kw_none_" + System.nanoTime()));
    }
}
