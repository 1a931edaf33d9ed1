package kd.hr.hrcs.bussiness.strategy;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/** Feeds the strategy setup and org data the host holds, through the stand-in's save path. */
public final class StrategyFixture {

    private StrategyFixture() {
    }

    public static long newId() {
        return ORM.create().genLongId("test");
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        helper.saveOne(object);
        return object;
    }

    /** An admin org; ids are global, so the same org also serves where an HR org is referenced. */
    public static long adminOrg(String number, long parentId) {
        return adminOrg(number, parentId, null);
    }

    private static long adminOrg(String number, long parentId, Long type) {
        long id = newId();
        save("haos_adminorg", "id", id, "number", number, "name", "org " + number, "parentorg", parentId,
                "enable", "1", "iscurrentversion", "1", "adminorgtype", type);
        return id;
    }

    /** The current admin structure row of an org. */
    public static void struct(long orgId, long parentId, String longNumber) {
        save("haos_adminorgstruct", "adminorg", orgId, "parentorg", parentId, "structlongnumber", longNumber,
                "level", longNumber.split("!").length, "structproject", ManageStrategyConstants.ADMINORG_STRUCT_PROJECT,
                "otclassify", ManageStrategyConstants.LONG_ORGTEAM_ADMINORG, "iscurrentdata", "1", "isroot", "0");
    }

    /** A business type relation (hrcs_bussinesstype) of a business object and business type. */
    public static long relation(long businessObjectId, long businessTypeId, String isAllField) {
        long id = newId();
        save("hrcs_bussinesstype", "id", id, "name", "rel" + id, "number", "rel" + id, "bussinessobject", businessObjectId,
                "bussinesstype", businessTypeId, "enable", "1", "isallfield", isAllField);
        return id;
    }

    /** A strategy type row (hrcs_strategy) of a relation. */
    public static long strategyType(long relationId, String strategyType) {
        long id = newId();
        save("hrcs_strategy", "id", id, "name", "strategy " + strategyType, "bussinessfield", relationId,
                "strategytype", strategyType, "enable", "1");
        return id;
    }

    /** A strategy header of an org with no entries yet; entries are added with {@link #entry}. */
    public static DynamicObject strategy(String entity, long orgId, long defStrategyType, long hrbu, long inheritedOrg) {
        DynamicObject header = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        header.set("id", newId());
        DynamicObject org = kd.bos.orm.impl.MemoryStore.find(orgId);
        header.set("orgteam", org == null ? (Object) orgId : org);
        header.set("defstrategytype", defStrategyType);
        header.set("hrbu", hrbu);
        header.set("sourceorg", hrbu);
        header.set("inheritedorg", inheritedOrg);
        header.set("enable", "1");
        header.set("status", "C");
        header.set("effdt", new Date());
        return header;
    }

    public static DynamicObject entry(DynamicObject header, long relationId, long entryStrategy, long hrbu, long inheritedOrg) {
        DynamicObject row = header.getDynamicObjectCollection("entryentity").addNew();
        row.set("id", newId());
        row.set("entryorgteam", header.get("orgteam"));
        row.set("bussinessfield", relationId);
        row.set("entrydefstrategy", entryStrategy);
        row.set("entryhrbu", hrbu);
        row.set("entrysourceorg", hrbu);
        row.set("entryinheritedorg", inheritedOrg);
        row.set("entryenable", header.get("enable"));
        row.set("entryeffdt", new Date());
        return row;
    }

    /** Disables business type relations: every initialisation reads all enabled ones of its business object. */
    public static void retire(java.util.Collection<Long> relations) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_bussinesstype");
        for (Long relation : relations) {
            DynamicObject row = helper.loadSingle(relation);
            row.set("enable", "0");
            helper.saveOne(row);
        }
        relations.clear();
    }

    /** The host's org type tables on the "hr" route, which the group/company lookups join with SQL. */
    public static void adminOrgTables() {
        kd.bos.db.DBRoute hr = kd.bos.db.DBRoute.of("hr");
        kd.bos.db.DB.execute(hr, "create table if not exists t_haos_adminorgtype (fid bigint primary key, fadminorgtypestdid bigint)");
        kd.bos.db.DB.execute(hr, "create table if not exists t_haos_adminorgtypestd (fid bigint primary key)");
        kd.bos.db.DB.execute(hr, "merge into t_haos_adminorgtypestd key (fid) values (1010), (1020), (1030)");
    }

    /** An admin org with its structure row, of a host org type (a row of its type table) of the given standard. */
    public static long tableOrg(String longNumber, long parent, long typeStd) {
        long type = newId();
        kd.bos.db.DB.update(kd.bos.db.DBRoute.of("hr"), "insert into t_haos_adminorgtype (fid, fadminorgtypestdid) values (?, ?)",
                new Object[]{type, typeStd});
        long id = adminOrg(longNumber, parent, type);
        struct(id, parent, longNumber);
        return id;
    }

    public static DynamicObject store(String entity, DynamicObject object) {
        new HRBaseServiceHelper(entity).saveOne(object);
        return object;
    }

    public static DynamicObject load(String entity, long orgId) {
        return new HRBaseServiceHelper(entity).loadDynamicObject(new kd.bos.orm.query.QFilter("orgteam", "=", orgId));
    }
}
