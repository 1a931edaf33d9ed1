/*
 * Builds and saves organization control strategy records in "hrcs_orgstrategy" for a set of
 * organizations, on top of the shared initializer it extends. handleStrategy asks the superclass
 * for a pair of collections. It saves the left one with an empty existing list and then the right
 * one against the model's existing strategies, both through addStrategyByList. Above 10000
 * organizations the work moves to a pooled thread in a new transaction and is flagged in the page
 * cache while running. The gen methods fill one strategy per organization, either as its own HR
 * unit or by inheriting from its parent.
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
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.InitStrategySaveModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 设置组织管控
 */
public class InitOrgStrategyServiceImpl extends InitStrategyServiceImpl {

    private static final Log LOG = LogFactory.getLog(InitOrgStrategyServiceImpl.class);
    /**
     * Shared helper for "hrcs_orgstrategy", used when creating strategy records and their entries.
     */
    private static final HRBaseServiceHelper ORG_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_orgstrategy");

    @Override
    public Long getBusinessObjectId() {
        return ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    }

    @Override
    public String getEntityNumber() {
        return "hrcs_orgstrategy";
    }

    @Override
    protected void handleStrategy(InitStrategySaveModel initStrategySaveModel) {
        // 组织数量过大时改为异步处理
        if (initStrategySaveModel.getOrgTeamIds().size() > 10000) {
            // More than 10000 organizations, for example 10001, hands the work to a worker tagged
            // with the current trace id and returns at once. Exactly 10000 still runs inline.
            processStrategyInNewThread(initStrategySaveModel, RequestContext.get().getTraceId());
        } else {
            LOG.info("start handleStrategy,orgSize:{}, entityNumber:{}", initStrategySaveModel.getOrgTeamIds().size(),
                    "hrcs_orgstrategy");
            long cost = System.currentTimeMillis();
            // 组装策略数据
            Pair<DynamicObjectCollection, DynamicObjectCollection> strategys = super.handleStrategy(initStrategySaveModel, "hrcs_orgstrategy");
            LOG.info("end handleStrategy, start addOrgStrategyHisByList,  strategys.getLeft().size():{},cost1:{}", strategys.getLeft().size(),
                    (System.currentTimeMillis() - cost));
            // The left collection is saved with an empty existing list.
            InitStrategyServiceHelper.notEmptyExecute(strategys.getLeft(), supply -> addStrategyByList(supply, Lists.newArrayList()));
            LOG.info("end addOrgStrategyHisByList, start saveOrgStrategyHisByList,  strategys.getRight().size():{},cost2:{}", strategys.getRight().size(),
                    (System.currentTimeMillis() - cost));
            // The right collection is saved against a list copied from the existing strategies
            // map's values, and only after the left save finishes.
            InitStrategyServiceHelper.notEmptyExecute(strategys.getRight(), supply -> addStrategyByList(supply, new ArrayList<>(initStrategySaveModel.getExistStrategys().values())));
            LOG.info("finish handleStrategy method, total cost:{}", System.currentTimeMillis() - cost);
        }
    }

    @Override
    protected void addStrategyByList(List<DynamicObject> newStrategyDys, List<DynamicObject> addStrategyDys) {
        // The second parameter receives whatever the caller supplies: an empty list for the left
        // collection, or the existing strategies for the right one. Both lists are turned into
        // arrays for saveOrgStrategyByList.
        StrategyServiceHelper.saveOrgStrategyByList(newStrategyDys.toArray(new DynamicObject[0]), addStrategyDys.toArray(new DynamicObject[0]), "0");
    }

    /**
     * Runs the two saves on a pooled task named "handleStrategy_" plus the caller's trace id,
     * inside its own new transaction. The left collection goes through processHisInThreshold here
     * rather than a direct save. Exceptions are logged and trigger a rollback, but they are not
     * propagated to the caller.
     */
    private void processStrategyInNewThread(InitStrategySaveModel initStrategySaveModel, String oldTraceId) {
        ThreadPools.executeOnce("handleStrategy_" + oldTraceId, () -> {
            TXHandle txHandle = TX.requiresNew();
            try {
                // The flag key "InitOrgStrategyService" with value "doing" stays in the page cache
                // for the whole run. The finally block always removes it.
                this.getPageCache().put("InitOrgStrategyService", "doing");
                LOG.info("start handleStrategy,orgSize:{}, entityNumber:{},put INIT_CACHE flag, oldTraceId:{} .",
                        initStrategySaveModel.getOrgTeamIds().size(), "hrcs_orgstrategy", oldTraceId);
                long cost = System.currentTimeMillis();
                // 组装策略数据
                Pair<DynamicObjectCollection, DynamicObjectCollection> strategys = super.handleStrategy(initStrategySaveModel, "hrcs_orgstrategy");
                LOG.info("end handleStrategy, start addOrgStrategyHisByList,  strategys.getLeft().size():{},cost1:{}, oldTraceId:{} .",
                        strategys.getLeft().size(), (System.currentTimeMillis() - cost), oldTraceId);
                processHisInThreshold(strategys.getLeft());
                LOG.info("end addOrgStrategyHisByList, start saveOrgStrategyHisByList,  strategys.getRight().size():{},cost2:{}, oldTraceId:{} .",
                        strategys.getRight().size(), (System.currentTimeMillis() - cost), oldTraceId);
                InitStrategyServiceHelper.notEmptyExecute(strategys.getRight(), supply -> addStrategyByList(supply, new ArrayList<>(initStrategySaveModel.getExistStrategys().values())));
                LOG.info("finish handleStrategy method, total cost:{}, oldTraceId:{} .", System.currentTimeMillis() - cost, oldTraceId);
            } catch (Exception e) {
                LOG.error(String.format(Locale.ROOT, "oldTraceId:%s, processStrategyInNewThread Exception: ", oldTraceId), e);
                // Rollback covers every write made in this task, since all of them ran inside the
                // transaction opened above.
                txHandle.markRollback();
            } finally {
                // The transaction is closed first, and only then is the running flag cleared.
                txHandle.close();
                this.getPageCache().remove("InitOrgStrategyService");
                LOG.info("remove INIT_ORG_CACHE_KEY_FLAG flag, oldTraceId:{} .", oldTraceId);
            }
        });
    }

    /**
     * Builds the strategy for an organization that is an HR business unit. The organization is its
     * own source, team, inherited org and hrbu, and no parent strategy is passed to the entry
     * builder. Missing admin org details are logged as an error, and the record keeps the number
     * and effdt from getStrategyObject.
     */
    @Override
    protected DynamicObject genHrBuStrategyObject(InitStrategyOrgModel orgTeamById, InitStrategySaveModel initStrategySaveModel,
            Date now, long newBillId, String flag) {
        long orgId = orgTeamById.getId();

        DynamicObject strategyObject = getStrategyObject(flag, initStrategySaveModel, orgTeamById.getId(), now, newBillId, ORG_STRATEGY_HELPER);
        DynamicObject adminOrgTeamDY = initStrategySaveModel.getAdminOrgDetails().get(orgId);
        if (adminOrgTeamDY == null) {
            LOG.error("InitOrgStrategyServiceImpl.genHrBuStrategyObject()_getAdminOrgDetails() is null,orgId:{}", orgId);
        } else {
            strategyObject.set("number", adminOrgTeamDY.getString("number"));
            strategyObject.set("effdt", adminOrgTeamDY.get("bsed"));
        }
        strategyObject.set("sourceorg", orgId);
        strategyObject.set("orgteam", orgId);
        // HR units take the "4#" default key, and inheriting organizations take the "0#" key.
        strategyObject.set("defstrategytype", baseStrategys.get(fetchOrgKey2DefBu()));
        strategyObject.set("inheritedorg", orgId);
        strategyObject.set("hrbu", orgId);
        // "news" means entries for every business type tied to the organization object. Any other
        // flag means only this organization's lacking types.
        Set<Long> reals = "news".equals(flag) ? businessTypeTies.get(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG) :
                initStrategySaveModel.getLacks().get(orgId);
        super.createEntryDynamicObject(strategyObject, reals, ORG_STRATEGY_HELPER, null, flag, initStrategySaveModel.getBusinessType2HRBu());
        return strategyObject;
    }

    /**
     * Builds the strategy for an organization that follows its parent. It gives up and returns
     * null when the parent has no strategy yet, so callers must skip null results.
     */
    @Override
    protected DynamicObject genNotHrBuStrategyObject(InitStrategyOrgModel key, InitStrategySaveModel initStrategySaveModel,
            Date now, long newBillId, String flag) {
        long orgId = key.getId();
        long parentId = key.getParentId();
        DynamicObject strategyObject = getStrategyObject(flag, initStrategySaveModel, orgId, now, newBillId, ORG_STRATEGY_HELPER);

        // Strategies built earlier in this run take priority over existing ones. The existing
        // lookup is still evaluated, because getOrDefault receives its default eagerly.
        DynamicObject pDynamicObject = alreadyStrategy.getOrDefault(parentId, initStrategySaveModel.getExistStrategys().get(parentId));
        if (pDynamicObject == null) {
            LOG.error("genNotHrBuStrategyObject() org's[{}] parentStrategy[{}] is null.", orgId, parentId);
            return null;
        }
        DynamicObject adminOrgTeamDY = initStrategySaveModel.getAdminOrgDetails().get(orgId);
        if (adminOrgTeamDY == null) {
            LOG.error("InitOrgStrategyServiceImpl.genNotHrBuStrategyObject()_getAdminOrgDetails() is null,orgId:{}", orgId);
        } else {
            strategyObject.set("number", adminOrgTeamDY.getString("number"));
            strategyObject.set("effdt", adminOrgTeamDY.get("bsed"));
        }
        strategyObject.set("orgteam", orgId);
        strategyObject.set("defstrategytype", baseStrategys.get(fetchOrgKey2SameParent()));
        strategyObject.set("inheritedorg", parentId);
        // Copying hrbu and sourceorg from the parent keeps every descendant tied to the nearest HR
        // unit. For example, with unit 10 and child 20, the child gets hrbu 10, sourceorg 10 and
        // inheritedorg 10.
        strategyObject.set("hrbu", pDynamicObject.get("hrbu"));
        strategyObject.set("sourceorg", pDynamicObject.get("sourceorg"));
        Set<Long> reals = "news".equals(flag) ? businessTypeTies.get(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG) :
                initStrategySaveModel.getLacks().get(orgId);
        super.createEntryDynamicObject(strategyObject, reals, ORG_STRATEGY_HELPER, pDynamicObject, flag, initStrategySaveModel.getBusinessType2HRBu());
        return strategyObject;
    }

    @Override
    protected String fetchDefEntryStrategyKey(Long bussType) {
        // For business type 5 this gives "4#5#" plus the organization object id.
        return "4#" + bussType +
                "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    }

    @Override
    protected String fetchSpEntryStrategyKey(Long strategy) {
        // The parameter is placed where the business type goes. For example, 5 gives "0#5#" plus
        // the organization object id.
        return "0#" + strategy +
                "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    }

    private String fetchOrgKey2DefBu() {
        // Default-type key for HR units, built from the all-field business type for organizations.
        return "4#" + ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG
                + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    }

    private String fetchOrgKey2SameParent() {
        // Default-type key for organizations that take the same strategy as their parent.
        return "0#" + ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG
                + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    }
}
