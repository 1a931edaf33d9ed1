/*
 * Drives org strategy initialisation through StrategyServiceHelper.itemClickInitStrategy with a
 * FormView and its page cache, then reads the resulting hrcs_orgstrategy headers and entries back.
 * Setup builds an all-field business type with two strategy type headers, plus two org business
 * types, each bound to its own HR-BU view. It also builds a small admin org tree whose HR-BU
 * membership is stored in bos_org_structure. Relations made by orgBusinessType are collected in
 * relations and retired after each test, so later tests do not see them. The second test shows
 * that a marker left in the page cache stops the run before anything is written.
 */
package kd.hr.hrcs.bussiness.service;

import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.newId;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyFixture;
import kd.hr.hrcs.bussiness.strategy.impl.InitOrgStrategyServiceImpl;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

class StrategyServiceHelperInitTest {

    /**
     * Business object used for every relation created in this class.
     */
    private static final long ORG_OBJECT = ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    /**
     * Filled by orgBusinessType during a test and handed to StrategyFixture.retire after it.
     */
    private final List<Long> relations = new ArrayList<>();

    @AfterEach
    void retireSetup() {
        StrategyFixture.retire(relations);
    }

    /** One business type of the org object whose HR-BU view is its own view; returns the relation. */
    private long orgBusinessType(long view) {
        long businessType = newId();
        // The business type's controlfuntype points at view, and the view row is saved as visible;
        // an org registered under the same view in bos_org_structure is then expected to be an
        // HR-BU for this type.
        save("hbss_bussinessfield", "id", businessType, "controlfuntype", view);
        save("hbss_hrbucafunc", "id", view, "visible", "1");
        long relation = StrategyFixture.relation(ORG_OBJECT, businessType, "0");
        relations.add(relation);
        // Types 0 and 4 are the same pair the all-field type gets in the first test, so the
        // relation has a header for each kind of org in the tree.
        StrategyFixture.strategyType(relation, "0");
        StrategyFixture.strategyType(relation, "4");
        return relation;
    }

    private static long enabledAdminOrg(String number, long parent, String longNumber) {
        long id = StrategyFixture.adminOrg(number, parent);
        // The haos_adminorghrf7 row mirrors the org as enabled, current, status C and of the admin
        // org team class, effective from now.
        save("haos_adminorghrf7", "id", id, "number", number, "parentorg", parent, "bsed", new java.util.Date(),
                "enable", "1", "iscurrentversion", "1", "status", "C",
                "otclassify", ManageStrategyConstants.LONG_ORGTEAM_ADMINORG);
        // longNumber joins levels with !, e.g. root!X!Y for a child of root!X.
        StrategyFixture.struct(id, parent, longNumber);
        return id;
    }

    private static void hrBu(long org, long view) {
        // An org saved here under a business type's view is the one the init test expects to
        // become its own HR-BU.
        save("bos_org_structure", "org", org, "view", view);
    }

    private static List<DynamicObject> entries(long org) {
        // Entries are sorted by bussinessfield so the expected lists, written relA then relB, do
        // not depend on storage order.
        return StrategyFixture.load("hrcs_orgstrategy", org).getDynamicObjectCollection("entryentity").stream()
                .sorted(Comparator.comparing(e -> e.getLong("bussinessfield"))).collect(Collectors.toList());
    }

    @Test
    void initialisationCreatesMissingOrgStrategiesAndSuppliesIncompleteOnes() {
        // the code takes the first strategy type of the all-field type: drop those other tests left
        new HRBaseServiceHelper("hrcs_strategy").deleteByFilter(new QFilter[]{
                new QFilter("bussinessfield", "=", ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG)});
        // The org object is tied to the admin org type, and the all-field type is saved enabled
        // and marked all-field.
        save("hrcs_bussinessobject", "id", ORG_OBJECT, "orgtype", ManageStrategyConstants.LONG_ORGTYPE_ADMINORG);
        save("hrcs_bussinesstype", "id", ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG, "bussinessobject", ORG_OBJECT,
                "enable", "1", "isallfield", "1");
        // The assertions below expect bu to receive the header typed 4 and its child dept the
        // header typed 0.
        long ownHeader = StrategyFixture.strategyType(ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG, "4");
        long parentHeader = StrategyFixture.strategyType(ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG, "0");
        long viewA = newId();
        long viewB = newId();
        long relA = orgBusinessType(viewA);
        long relB = orgBusinessType(viewB);
        // A fresh root prefix keeps these long numbers apart from other runs.
        String root = "IN" + newId();
        // outside is only an id with no saved org; it serves as the parent of bu and incomplete.
        long outside = newId();
        long bu = enabledAdminOrg(root + "X", outside, root + "!X");
        long dept = enabledAdminOrg(root + "Y", bu, root + "!X!Y");
        long incomplete = enabledAdminOrg(root + "Z", outside, root + "!Z");
        // bu and incomplete are registered under both views, so each is an HR-BU for both business
        // types; dept is registered under neither.
        for (long org : new long[]{bu, incomplete}) {
            hrBu(org, viewA);
            hrBu(org, viewB);
        }
        // incomplete already has a strategy holding only a relA entry; the run is expected to add
        // relB and keep relA.
        DynamicObject existing = StrategyFixture.strategy("hrcs_orgstrategy", incomplete, ownHeader, incomplete, incomplete);
        StrategyFixture.entry(existing, relA, newId(), incomplete, incomplete);
        StrategyFixture.store("hrcs_orgstrategy", existing);
        FormView view = new FormView(new FormShowParameter());
        // The page cache belongs to the view; it is where the running-initialisation marker is
        // read, as the second test shows.
        IPageCache pageCache = view.getPageCache();

        StrategyServiceHelper.itemClickInitStrategy(view, pageCache, new InitOrgStrategyServiceImpl());

        DynamicObject buStrategy = StrategyFixture.load("hrcs_orgstrategy", bu);
        assertEquals(bu, buStrategy.getLong("hrbu"));
        assertEquals(ownHeader, buStrategy.getLong("defstrategytype"));
        // bu has both entries, one per business type, and all of them point at bu itself.
        assertEquals(List.of(relA, relB), entries(bu).stream().map(e -> e.getLong("bussinessfield")).collect(Collectors.toList()));
        assertTrue(entries(bu).stream().allMatch(e -> e.getLong("entryhrbu") == bu));

        DynamicObject deptStrategy = StrategyFixture.load("hrcs_orgstrategy", dept);
        // dept's long number root!X!Y lies under bu's root!X, which is how it gets bu as both
        // HR-BU and inherited org.
        assertEquals(bu, deptStrategy.getLong("hrbu"), "a non HR-BU org takes its parent's HR-BU");
        assertEquals(bu, deptStrategy.getLong("inheritedorg"));
        assertEquals(parentHeader, deptStrategy.getLong("defstrategytype"));
        assertTrue(entries(dept).stream().allMatch(e -> e.getLong("entryhrbu") == bu));
        // dept gets one entry per business type even though it sits in neither view.
        assertEquals(2, entries(dept).size());

        List<DynamicObject> supplied = entries(incomplete);
        assertEquals(List.of(relA, relB), supplied.stream().map(e -> e.getLong("bussinessfield")).collect(Collectors.toList()));
        // After sorting, index 1 is relB, the entry the run added; its HR-BU is incomplete itself.
        assertEquals(incomplete, supplied.get(1).getLong("entryhrbu"));
        assertTrue(view.getMessages().contains("初始化完成。"), view.getMessages().toString());
        // The creation log is looked up by modifybillno equal to dept's org number, root plus Y.
        assertTrue(new HRBaseServiceHelper("hbss_logview").isExists(new QFilter("modifybillno", "=", root + "Y")), "creation logged");
    }

    @Test
    void aRunningInitialisationBlocksANewOne() {
        FormView view = new FormView(new FormShowParameter());
        IPageCache pageCache = view.getPageCache();
        // The marker sits under the employee service key, yet the org initialisation still refuses
        // to start, and the single expected message covers both kinds.
        pageCache.put("InitEmpStrategyService", "doing");
        String root = "BL" + newId();
        long org = enabledAdminOrg(root + "X", newId(), root + "!X");

        StrategyServiceHelper.itemClickInitStrategy(view, pageCache, new InitOrgStrategyServiceImpl());

        // No strategy exists for the new org, so nothing was created before the run stopped.
        assertNull(StrategyFixture.load("hrcs_orgstrategy", org));
        assertEquals(List.of("已有员工或组织管理关系策略初始化中，请10分钟后重试或查看。"), view.getMessages());
    }
}
