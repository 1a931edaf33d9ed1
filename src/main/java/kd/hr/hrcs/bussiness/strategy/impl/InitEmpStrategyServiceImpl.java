/*
 * Builds and saves employee control strategy records in "hrcs_empstrategy" for a set of
 * organizations, on top of the shared initializer it extends. handleStrategy asks the superclass
 * for a pair of strategy collections and then saves both through addStrategyByList. The left
 * collection is saved with no existing strategies alongside it, and the right one is saved against
 * the model's existing strategies. Above 10000 organizations the same work runs on a pooled thread
 * in its own transaction, with a page cache flag set while it runs. The two gen methods fill one
 * strategy per organization and pick a default strategy from baseStrategys by a
 * "prefix#businessType#objectId" key.
 */
package kd.hr.hrcs.bussiness.strategy.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.InitStrategySaveModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 *@description 人员管控策略初始化
 */
@ExcludeFromJacocoGeneratedReport
public class InitEmpStrategyServiceImpl extends InitStrategyServiceImpl {

    private static final Log LOG = LogFactory.getLog(InitEmpStrategyServiceImpl.class);
    /**
     * One shared helper for the entity, passed to both getStrategyObject and
     * createEntryDynamicObject so every record and entry is built for "hrcs_empstrategy".
     */
    private static final HRBaseServiceHelper EMP_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_empstrategy");

    @Override
    public Long getBusinessObjectId() {
        return ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }

    @Override
    public String getEntityNumber() {
        return "hrcs_empstrategy";
    }

    @Override
    protected void handleStrategy(InitStrategySaveModel initStrategySaveModel) {
        // 组织数量过大时改为异步处理
        if (initStrategySaveModel.getOrgTeamIds().size() > 10000) {
            // The limit is strict: 10000 organizations still run inline and 10001 go async. The
            // caller's trace id is read here, on the request thread, to name the task and tag its
            // logs. The call returns without waiting for the worker.
            processStrategyInNewThread(initStrategySaveModel, RequestContext.get().getTraceId());
        } else {
            LOG.info("start handleStrategy,complete new orgSize:{}, entityNumber:{}", initStrategySaveModel.getOrgTeamIds().size(), "hrcs_empstrategy");
            long cost = System.currentTimeMillis();
            // 组装策略数据
            Pair<DynamicObjectCollection, DynamicObjectCollection> strategys = super.handleStrategy(initStrategySaveModel, "hrcs_empstrategy");
            // The superclass builds both collections for this entity before anything is saved, so
            // a failure while building leaves nothing written by this method.
            LOG.info("end handleStrategy, start addEmpStrategyHisByList,  strategys.getLeft().size():{},cost1:{}", strategys.getLeft().size(), (System.currentTimeMillis() - cost));
            // The left collection is saved with an empty existing list, so nothing already stored
            // is passed in with it.
            InitStrategyServiceHelper.notEmptyExecute(strategys.getLeft(), supply -> addStrategyByList(supply, Lists.newArrayList()));
            LOG.info("end addEmpStrategyHisByList, start saveEmpStrategyHisByList,  strategys.getRight().size():{},cost2:{}", strategys.getRight().size(), (System.currentTimeMillis() - cost));
            // The existing strategies map's values are copied into a new list, because
            // addStrategyByList takes a List. This save runs only after the left one.
            InitStrategyServiceHelper.notEmptyExecute(strategys.getRight(), supply -> addStrategyByList(supply, new ArrayList<>(initStrategySaveModel.getExistStrategys().values())));
            LOG.info("finish handleStrategy method, total cost:{}", System.currentTimeMillis() - cost);
        }
    }

    @Override
    protected void addStrategyByList(List<DynamicObject> list, List<DynamicObject> existStrategyList) {
        // Both lists become arrays for saveEmpStrategyByList. The second argument carries whatever
        // existing strategies the caller passed, and it may be empty.
        StrategyServiceHelper.saveEmpStrategyByList(list.toArray(new DynamicObject[0]), existStrategyList.toArray(new DynamicObject[0]), "0");
    }

    /**
     * Runs the same two saves as the inline path inside TX.requiresNew, but the left collection
     * goes through processHisInThreshold. The task is named "handleStrategy_" plus the caller's
     * trace id. Any exception is logged and the transaction is marked for rollback. Nothing is
     * rethrown, so the caller never learns of a failure.
     */
    private void processStrategyInNewThread(InitStrategySaveModel initStrategySaveModel, String oldTraceId) {
        ThreadPools.executeOnce("handleStrategy_" + oldTraceId, () -> {
            TXHandle txHandle = TX.requiresNew();
            try {
                // While the worker runs, the page cache holds "doing" under
                // "InitEmpStrategyService". The finally block removes it on success and on failure
                // alike.
                this.getPageCache().put("InitEmpStrategyService", "doing");
                LOG.info("start handleStrategy,orgSize:{}, entityNumber:{},put INIT_CACHE flag, oldTraceId:{} .",
                        initStrategySaveModel.getOrgTeamIds().size(), "hrcs_empstrategy", oldTraceId);
                long cost = System.currentTimeMillis();
                // 组装策略数据
                Pair<DynamicObjectCollection, DynamicObjectCollection> strategys = super.handleStrategy(initStrategySaveModel, "hrcs_empstrategy");
                LOG.info("end handleStrategy, start addEmpStrategyHisByList,  strategys.getLeft().size():{},cost1:{}, oldTraceId:{} .",
                        strategys.getLeft().size(), (System.currentTimeMillis() - cost), oldTraceId);
                processHisInThreshold(strategys.getLeft());
                LOG.info("end addEmpStrategyHisByList, start saveEmpStrategyHisByList,  strategys.getRight().size():{},cost2:{}, oldTraceId:{} .",
                        strategys.getRight().size(), (System.currentTimeMillis() - cost), oldTraceId);
                InitStrategyServiceHelper.notEmptyExecute(strategys.getRight(), supply -> addStrategyByList(supply, new ArrayList<>(initStrategySaveModel.getExistStrategys().values())));
                LOG.info("finish handleStrategy method, total cost:{}, oldTraceId:{} .", System.currentTimeMillis() - cost, oldTraceId);
            } catch (Exception e) {
                LOG.error(String.format(Locale.ROOT, "oldTraceId:%s, processStrategyInNewThread Exception: ", oldTraceId), e);
                // Marking rollback undoes both saves, because both ran in the transaction opened
                // above.
                txHandle.markRollback();
            } finally {
                // Closing must come before the flag is removed, so the flag is never cleared while
                // the transaction is still open.
                txHandle.close();
                this.getPageCache().remove("InitEmpStrategyService");
                LOG.info("remove INIT_EMP_CACHE_KEY_FLAG flag, oldTraceId:{} .", oldTraceId);
            }
        });
    }

    /**
     * Builds the strategy for an organization that is its own HR business unit. sourceorg,
     * orgteam, inheritedorg and hrbu are all set to its own id, and no parent strategy is passed
     * on. If the admin org details are missing, this is only logged, and number and effdt keep
     * what getStrategyObject set.
     */
    @Override
    protected DynamicObject genHrBuStrategyObject(InitStrategyOrgModel orgTeamById, InitStrategySaveModel initStrategySaveModel, Date now, long newBillId, String flag) {
        long orgId = orgTeamById.getId();
        DynamicObject strategyObject = getStrategyObject(flag, initStrategySaveModel, orgId, now, newBillId, EMP_STRATEGY_HELPER);
        DynamicObject adminOrgTeamDY = initStrategySaveModel.getAdminOrgDetails().get(orgId);
        if (adminOrgTeamDY == null) {
            LOG.info("InitEmpStrategyServiceImpl.genHrBuStrategyObject()_getAdminOrgDetails() is null,orgId:{}", orgId);
        } else {
            strategyObject.set("number", adminOrgTeamDY.getString("number"));
            strategyObject.set("effdt", adminOrgTeamDY.get("bsed"));
        }
        strategyObject.set("sourceorg", orgId);
        strategyObject.set("orgteam", orgId);
        // HR business units take their default type from the "4#" all-field key, while other
        // organizations use the "0#" key.
        strategyObject.set("defstrategytype", baseStrategys.get(fetchEmpKey2DefBu()));
        strategyObject.set("inheritedorg", orgId);
        strategyObject.set("hrbu", orgId);
        // With flag "news", the entries cover every business type tied to the employee object.
        // Otherwise they cover only the types listed as lacking for this organization.
        Set<Long> reals = "news".equals(flag) ? businessTypeTies.get(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP) :
                initStrategySaveModel.getLacks().get(orgId);
        super.createEntryDynamicObject(strategyObject, reals, EMP_STRATEGY_HELPER, null, flag, initStrategySaveModel.getBusinessType2HRBu());
        return strategyObject;
    }

    /**
     * Builds the strategy for an organization that inherits from its parent. It returns null when
     * no parent strategy is found, so callers must allow for null.
     */
    @Override
    protected DynamicObject genNotHrBuStrategyObject(InitStrategyOrgModel orgTeamById, InitStrategySaveModel initStrategySaveModel, Date now, long newBillId, String flag) {
        long orgId = orgTeamById.getId();
        long parentId = orgTeamById.getParentId();
        DynamicObject strategyObject = getStrategyObject(flag, initStrategySaveModel, orgId, now, newBillId, EMP_STRATEGY_HELPER);
        // The parent's strategy is looked up first among strategies built in this run, then among
        // existing ones. The parent must therefore be in one of these before its child is
        // generated.
        DynamicObject pDynamicObject = alreadyStrategy.getOrDefault(parentId, initStrategySaveModel.getExistStrategys().get(parentId));
        if (pDynamicObject == null) {
            LOG.error("genNotHrBuStrategyObject() org's[{}] parentOrg[{}] is null.", orgId, parentId);
            return null;
        }
        DynamicObject adminOrgTeamDY = initStrategySaveModel.getAdminOrgDetails().get(orgId);
        if (adminOrgTeamDY == null) {
            LOG.error("InitEmpStrategyServiceImpl.genNotHrBuStrategyObject()_getAdminOrgDetails() is null,orgId:{}", orgId);
        } else {
            strategyObject.set("number", adminOrgTeamDY.getString("number"));
            strategyObject.set("effdt", adminOrgTeamDY.get("bsed"));
        }
        strategyObject.set("orgteam", orgId);
        strategyObject.set("defstrategytype", baseStrategys.get(fetchEmpKey2SameParent()));
        strategyObject.set("inheritedorg", parentId);
        // hrbu and sourceorg are copied from the parent, so a chain keeps pointing at the same
        // unit. For example, if HR unit 100 has child 200 and grandchild 300, both children get
        // hrbu 100 and sourceorg 100. The grandchild's inheritedorg is 200.
        strategyObject.set("hrbu", pDynamicObject.get("hrbu"));
        strategyObject.set("sourceorg", pDynamicObject.get("sourceorg"));
        Set<Long> reals = "news".equals(flag) ? businessTypeTies.get(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP) :
                initStrategySaveModel.getLacks().get(orgId);
        super.createEntryDynamicObject(strategyObject, reals, EMP_STRATEGY_HELPER, pDynamicObject, flag, initStrategySaveModel.getBusinessType2HRBu());
        return strategyObject;
    }

    /**
     * Key of a business type's default entry strategy. For example, business type 7 gives "4#7#"
     * followed by the employee object id.
     */
    @Override
    protected String fetchDefEntryStrategyKey(Long businessType) {
        return "4#" + businessType + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }

    @Override
    protected String fetchSpEntryStrategyKey(Long businessType) {
        // Same layout with prefix "0". For type 7 this gives "0#7#" plus the employee object id.
        return "0#" + businessType + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }

    /**
     * Key of the default type for HR business units, using the all-field business type.
     */
    private String fetchEmpKey2DefBu() {
        return "4#" + ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }

    /**
     * Key of the default type for organizations that follow their parent.
     */
    private String fetchEmpKey2SameParent() {
        return "0#" + ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }
}
