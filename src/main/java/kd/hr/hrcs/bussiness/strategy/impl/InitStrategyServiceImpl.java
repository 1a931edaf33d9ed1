/*
 * Builds data-permission control records for each enabled admin organization under one business
 * object, and resumes a run that stopped partway. initStrategy loads the enabled admin orgs and
 * the existing records, fills two shared caches on first use, and splits the orgs into complete,
 * lacking and new. It then passes an InitStrategySaveModel to the subclass's handleStrategy.
 * Subclasses use handleStrategy(saveModel, entityNumber) and assembleSupplyStrategy to build the
 * supply and new headers through the abstract gen methods, and createEntryDynamicObject fills one
 * entry per business type. Every header built is recorded in alreadyStrategy by org id, and this
 * class never clears that map.
 */
package kd.hr.hrcs.bussiness.strategy.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hrcs.bussiness.strategy.InitStrategyService;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.InitStrategySaveModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 业务角色数据权控制初始化公共代码
 */
public abstract class InitStrategyServiceImpl implements InitStrategyService {
    private static final Log LOGGER = LogFactory.getLog(InitStrategyServiceImpl.class);

    /**
     * Group keys for assembleSupplyStrategy: an org goes under HR_BU_ORG only when every business
     * type of the current business object lists it, and under NOT_HR_BU_ORG otherwise.
     */
    private static final String HR_BU_ORG = "hrBuOrg";
    private static final String NOT_HR_BU_ORG = "notHrBuOrg";

    /**
     * 初始化多种业务类型的共享策略时,业务类型极少变动, 采用线程安全容器
     */
    protected final Map<Long, Set<Long>> businessTypeTies = new ConcurrentHashMap<>(16);
    /**
     * Strategy types keyed by fetchKey as "strategytype#fieldId#businessObjectId", holding one row
     * per key; filled once by setStrategyType and read in createEntryDynamicObject through the
     * subclass key methods.
     */
    protected final Map<String, DynamicObject> baseStrategys = new ConcurrentHashMap<>(16);

    /**
     * 已处理的数据权控制集合
     */
    protected final Map<Long, DynamicObject> alreadyStrategy = Maps.newHashMapWithExpectedSize(16);

    protected IPageCache pageCache;

    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    @Override
    public void initStrategy() {
        /**
         * 筛选出启用的管理员组织
         */
        List<DynamicObject> enableHROrgDys = InitStrategyServiceHelper.getEnableAdminOrg();
        LOGGER.info("initStrategy() enableAdminOrgs.length is {}", enableHROrgDys.size());

        /**
         * 查询出数据权控制表中 指定业务对象(如 业务类型) 初始化后的已存在的组织数据权控制
         */
        Map<Long, DynamicObject> existStrategys = getExistStrategy();
        LOGGER.info("initStrategy() existStrategys.length is {}", existStrategys.size());

        // Must run before compareStrategy below, which reads businessTypeTies for this business
        // object.
        setBusinessTypeReal();
        // Fills baseStrategys, which createEntryDynamicObject reads later when it sets
        // entrydefstrategy.
        setStrategyType();

        /**
         * 续跑时的管理员组织:筛选出现管理员组织与 已经存在的管理员组织 完整 或者 不完整的管理员组织
         */
        Pair<Set<Long>, Map<Long, Set<Long>>> completeAndLacks = InitStrategyServiceHelper.compareStrategy(existStrategys, businessTypeTies.get(getBusinessObjectId()));

        /**
         * 筛选出 启用的管理员组织  且其业务类型下有完整的数据权控制的 管理员组织
         */
        Set<Long> left = completeAndLacks.getLeft();
        LOGGER.info("initStrategy() completed org length:{}", left.size());
        // Drops orgs whose records are already complete; if an id appears twice, the later row
        // wins. Example: enabled {1,2,3} with complete {2} gives the map {1,3}.
        Map<Long, DynamicObject> hrOrgId2Dy = enableHROrgDys.stream()
                .filter(dy -> !left.contains(dy.getLong("id")))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(),
                        (oldValue, newValue) -> newValue));
        LOGGER.info("initStrategy() hrOrgId2Dy length:{}", hrOrgId2Dy.size());
        /**
         * 业务上不存在两次初始化, id相同的情况不存在, 这里直接覆盖
         */
        Set<Long> hrOrgIds = Sets.newHashSet(hrOrgId2Dy.keySet());
        // Models are built before the existing ids are removed, so they cover both the lacking
        // orgs and the new ones; handleStrategy later picks each set by lacks and by orgTeamIds.
        // Example: map {1,3} with existing {2,3} and lacks {3} leaves hrOrgIds as {1} after the
        // removal below.
        List<InitStrategyOrgModel> initOrgModels = InitStrategyServiceHelper.getInitModel(hrOrgIds, hrOrgId2Dy);
        /**
         * 这里筛选出新的组织,因为管理员组织可能多次 启用—禁用—启用
         */
        hrOrgIds.removeAll(existStrategys.keySet());
        LOGGER.info("initStrategy() length of complete new org:{}", hrOrgIds.size());
        /**
         * 待续跑与新创建的管理员组织
         */
        Set<Long> adminOrgIds = Sets.newHashSet();
        // Only new and lacking orgs need HR BU relations, so the query is limited to their union.
        adminOrgIds.addAll(hrOrgIds);
        adminOrgIds.addAll(completeAndLacks.getRight().keySet());
        LOGGER.info("initStrategy()_adminOrgIds length:{}", adminOrgIds.size());
        // Result is keyed by business type id, each value listing the admin org ids that belong to
        // that type's HR BU scope, as assembleSupplyStrategy reads it.
        Map<Long, List<Long>> hrBuByAdminOrg = InitStrategyServiceHelper.getHrBuByAdminOrg(adminOrgIds, getBusinessObjectId());
        // The whole map is logged only when small, which keeps log output bounded.
        if (hrBuByAdminOrg.size() < 100) {
            LOGGER.info("initStrategy()_hrBuByAdminOrg：{}", hrBuByAdminOrg);
        }
        LOGGER.info("initStrategy()_hrBuByAdminOrg length:{}", hrBuByAdminOrg.size());
        // orgTeamIds holds only the brand-new orgs, while lacks holds the orgs to complete;
        // existStrategys supplies the headers those lacking orgs reuse.
        InitStrategySaveModel model = new InitStrategySaveModel().setOrgTeamIds(hrOrgIds)
                .setLacks(completeAndLacks.getRight())/*未完整处理的管理员组织, 有则续跑*/
                .setBusinessType2HRBu(hrBuByAdminOrg)
                .setInitOrgModels(initOrgModels).setExistStrategys(existStrategys)/*里面含有 未完整处理的管理员组织的 数据权控制*/
                .setAdminOrgDetails(hrOrgId2Dy);
        handleStrategy(model);
    }

    /**
     * Feeds the rows to addStrategyByList in batches of 10000, each time with a new empty save
     * list that this method does not keep. Example: 25000 rows are flushed at i=10000 (rows
     * 0-9999) and i=20000 (rows 10000-19999), and the last 5000 after the loop.
     */
    protected void processHisInThreshold(DynamicObjectCollection leftCollection) {
        LOGGER.info("start processHisInThreshold, size large than Threshold, leftCollection.size():{}", leftCollection.size());
        long start = System.currentTimeMillis();
        List<DynamicObject> leftList = Lists.newArrayListWithExpectedSize(10000);
        for (int i = 0; i < leftCollection.size(); i++) {
            // At i=0 the buffer is still empty, so the flush there is left to notEmptyExecute.
            if (i % 10000 == 0) {
                LOGGER.info("process processHisInThreshold, leftCollection index :{},leftList.size():{},cost timeMillis:{}", i, leftList.size(), System.currentTimeMillis() - start);
                InitStrategyServiceHelper.notEmptyExecute(leftList, supply -> addStrategyByList(supply,Lists.newArrayList()));
                leftList.clear();
            }
            leftList.add(leftCollection.get(i));
        }
        LOGGER.info("last time process processHisInThreshold, leftList.size():{},cost timeMillis:{}", leftList.size(), System.currentTimeMillis() - start);
        InitStrategyServiceHelper.notEmptyExecute(leftList, supply -> addStrategyByList(supply,Lists.newArrayList()));

        LOGGER.info("end processHisInThreshold,cost timeMillis:{}", System.currentTimeMillis() - start);
    }

    /**
     * Existing records of this entity keyed by admin org id; initStrategy removes these keys from
     * the new set and getStrategyObject reads headers from it.
     */
    protected Map<Long, DynamicObject> getExistStrategy() {
        return InitStrategyServiceHelper.getExistsStrategy(getEntityNumber());
    }

    /**
     * 保存租户多种业务类型的数据权控制
     *
     * @param saveModel
     */
    protected abstract void handleStrategy(InitStrategySaveModel saveModel);

    /**
     * 执行历史数据中已存在的管理员组织数据权控制的补充, 并将该批补充后的数据权添加到save集合中
     *
     * @param supplyList supplyList 执行补充的数据权集合
     * @param saveCollection 提交保存的数据权集合
     */
    protected abstract void addStrategyByList(List<DynamicObject> supplyList,List<DynamicObject> saveCollection);
    /**
     * 组装已存在与新增的数据权控制
     *
     * @param saveModel
     * @param entityNumber 单据标识
     * @return
     */
    protected Pair<DynamicObjectCollection, DynamicObjectCollection> handleStrategy(InitStrategySaveModel saveModel, String entityNumber) {

        // Lacking orgs are assembled before new ones, so their headers are already in
        // alreadyStrategy when the new ones are generated.
        List<InitStrategyOrgModel> supplyModels = saveModel.getInitOrgModels().stream()
                .filter(model -> saveModel.getLacks().containsKey(model.getId()))
                .collect(Collectors.toList());

        DynamicObjectCollection supplys = new DynamicObjectCollection();
        if (!CollectionUtils.isEmpty(supplyModels)) {
            LOGGER.info("supplyModels is not empty, assembleSupplyStrategy,supplyModels.size():{}", supplyModels.size());
            supplys = assembleSupplyStrategy(supplyModels, saveModel, entityNumber, "supply");
        }

        // Only orgs with no existing record at all; these receive generated ids.
        List<InitStrategyOrgModel> orgModels = saveModel.getInitOrgModels().stream()
                .filter(model -> saveModel.getOrgTeamIds().contains(model.getId()))
                .collect(Collectors.toList());

        DynamicObjectCollection news = new DynamicObjectCollection();
        if (!CollectionUtils.isEmpty(orgModels)) {
            LOGGER.info("orgModels is not empty, assembleSupplyStrategy,orgModels.size():{}", orgModels.size());
            news = assembleSupplyStrategy(orgModels, saveModel, entityNumber, "news");
        }
        // Left is the new collection and right is the supply collection.
        return Pair.of(news, supplys);
    }

    /**
     * 补充具体的登录添加或登录账号缺少的数据权控制
     *
     * @param orgModels    待补充的管理员组织
     * @param saveModel    保存模型 包含所有需要的 Map 集合
     * @param entityNumber 单据标识
     * @param flag         supply：已存在, news:新增
     * @return
     */
    protected DynamicObjectCollection assembleSupplyStrategy(List<InitStrategyOrgModel> orgModels, InitStrategySaveModel saveModel,
                                                             String entityNumber, String flag) {
        // Business type ids of the current business object, from the cache that initStrategy fills
        // first.
        Set<Long> businessTypeTiesIds = businessTypeTies.get(getBusinessObjectId());
        Map<Long, List<Long>> businessType2HRBu = saveModel.getBusinessType2HRBu();// 某一个业务类型下的组织与 HRBU 关系集合
        /**
         * 根据 组织是否属于改业务类型下的权限范围进行分组
         */
        Map<String, List<InitStrategyOrgModel>> orgGroups = orgModels.stream()
                .collect(Collectors.groupingBy(model -> {
                    // allMatch is true on an empty type set, so then every org counts as HR BU.
                    // Example: types {10,11} with map {10:[5,6], 11:[5]} puts org 5 under
                    // HR_BU_ORG and org 6 under NOT_HR_BU_ORG.
                    if (businessTypeTiesIds.stream().allMatch(id ->
                            businessType2HRBu.get(id) != null && businessType2HRBu.get(id).contains(model.getId()))) {
                        return HR_BU_ORG;
                    }
                    return NOT_HR_BU_ORG;
                }));
        DynamicObjectCollection saveColl = new DynamicObjectCollection();
        List<InitStrategyOrgModel> hrBuOrgs = orgGroups.get(HR_BU_ORG);
        List<InitStrategyOrgModel> notHrBuOrgs = orgGroups.get(NOT_HR_BU_ORG);

        // Ids are made only for new records, one per input org, and both loops share one index. A
        // null result still uses up its id because index++ runs in the argument. Example: two HR
        // BU orgs take ids[0] and ids[1], and one other org takes ids[2]. Supply passes 0L.
        long[] ids = null;
        if ("news".equals(flag)) {
            ids = ORM.create().genLongIds(entityNumber, orgModels.size());
        }
        int index = 0;
        // One timestamp is shared by every header built in this call.
        Date date = new Date();
        //当前人权限内
        if (!CollectionUtils.isEmpty(hrBuOrgs)) {
            LOGGER.info("start assembleSupplyStrategy() hrBuOrgs.size():[{}]", hrBuOrgs.size());
            long timeStart = System.currentTimeMillis();
            // 权限范围内的优先处理(包括辅管),并在处理后待其他非所处范围权限内 使用权限范围内的 归属管理员组织
            for (InitStrategyOrgModel orgModel : hrBuOrgs) {

                // HR BU orgs go first so that their headers are recorded in alreadyStrategy before
                // the other group is processed.
                DynamicObject strategyObject = genHrBuStrategyObject(orgModel, saveModel, date, ids != null ? ids[index++] : 0L, flag);
                if (strategyObject == null) {
                    continue;
                }
                // A null result is skipped entirely; the map keeps the last header built for each
                // org id.
                alreadyStrategy.put(orgModel.getId(), strategyObject);
                saveColl.add(strategyObject);
            }
            LOGGER.info("end assembleSupplyStrategy() hrBuOrgs.size():[{}],cost:{}", hrBuOrgs.size(), System.currentTimeMillis() - timeStart);
        }
        //当前人不在权限内  不添加辅管
        if (!CollectionUtils.isEmpty(notHrBuOrgs)) {
            // Sorted by ascending level, so orgs with a smaller level are built and recorded
            // first.
            List<InitStrategyOrgModel> sorted = notHrBuOrgs.stream()
                    .sorted(Comparator.comparing(InitStrategyOrgModel::getLevel)).collect(Collectors.toList());
            LOGGER.info("start assembleSupplyStrategy() notHrBuOrgs.size() sorted:[{}]", notHrBuOrgs.size());
            long timeStart = System.currentTimeMillis();
            for (InitStrategyOrgModel orgModel : sorted) {
                DynamicObject strategyObject = genNotHrBuStrategyObject(orgModel, saveModel, date, ids != null ? ids[index++] : 0L, flag);
                if (strategyObject == null) {
                    continue;
                }
                alreadyStrategy.put(orgModel.getId(), strategyObject);
                saveColl.add(strategyObject);
            }
            LOGGER.info("end assembleSupplyStrategy() notHrBuOrgs.size() sorted:[{}],cost:{}", notHrBuOrgs.size(), System.currentTimeMillis() - timeStart);
        }
        return saveColl;
    }

    /**
     * 组织属于登陆人管理范围内, 具体数据权处理:
     * 1. 补充      ： 补充的数据权，其附属的 管理员组织也属于登录人管理范围内
     * 2. 补充为新建： 补充的数据权，其附属的管理员组织不属于登陆人管理范围内
     * 3.  补充为新建（其上级管理员组织未进行数据权处理）
     *
     * 非本方法 warning:
     *  自上而下进行数据权处理：
     *      a.上级已补充，带补充的下级管理员组织可能无需补充,直接调用本方法进行操作
     *      b.上级已补充, 非本方法处理
     *
     * @param orgModel     管理员组织以及HR BU 等基础信息
     * @param saveModel    保存模型 包含所有需要的 Map 集合
     * @param date         当前时间
     * @param strategyId   新增时的数据权控制id
     * @param flag         supply：已存在, news:新增
     * @return
     */
    protected abstract DynamicObject genHrBuStrategyObject(InitStrategyOrgModel orgModel, InitStrategySaveModel saveModel, Date date, long strategyId, String flag);

    /**
     * 管理员组织的归属管理员组织不属于登陆人管理范围内
     *  1. 补充为新建（组织设置为左树的归属管理员组织）
     *      a.上级已补充，带补充的下级管理员组织可能无需补充,直接调用本方法进行操作
     *      b.上级未补充,本方法内部操作
     *  2. 补充 不用管
     *
     * @param orgModel     管理员组织以及HR BU 等基础信息
     * @param saveModel    保存模型 包含所有需要的 Map 集合
     * @param date         当前时间
     * @param strategyId   新增时的数据权控制id
     * @param flag         supply：已存在, news:新增
     * @return
     */
    protected abstract DynamicObject genNotHrBuStrategyObject(InitStrategyOrgModel orgModel, InitStrategySaveModel saveModel, Date date, long strategyId, String flag);

    /**
     * @param orgStrategy    数据权控制数据行
     * @param typeReals      类型数据行
     * @param strategyHelper 业务服务类 挂接 dyType
     * @param parentStrategy 上级数据权控制数据行
     * @param flag           supply：已存在, news:新增
     * @param businessType2HRBu 挂接类型相关人力业务组织
     */
    protected void createEntryDynamicObject(DynamicObject orgStrategy, Set<Long> typeReals,
                                            HRBaseServiceHelper strategyHelper, DynamicObject parentStrategy, String flag,
                                            Map<Long, List<Long>> businessType2HRBu) {
        // Entry numbering starts at 1 and goes up per business type, unless a parent entry's seq
        // overrides it.
        int seq = 1;
        DynamicObjectCollection entryColl;
        // Supply appends to the header's existing entries, while news starts from an empty
        // generated collection.
        if ("supply".equals(flag)) {
            entryColl = orgStrategy.getDynamicObjectCollection("entryentity");
        } else {
            entryColl = strategyHelper.generateEmptyEntryCollection(orgStrategy, "entryentity");
        }
        Map<Long, DynamicObject> parentEntryMap = null;
        if (parentStrategy != null) {
            DynamicObjectCollection parentEntry = parentStrategy.getDynamicObjectCollection("entryentity");
            // Parent entries keyed by business type id; on a duplicate type the later entry wins.
            parentEntryMap = parentEntry.stream().collect(Collectors.toMap(
                    entry -> HRDynamicObjectUtils.getDynamicObjectFieldId(entry, "bussinessfield"),//特征为了兼容pk与fk
                    Function.identity(), (oldValue, newValue) -> newValue)
            );
        }
        //1:分录沿用上级的人力业务组织、2：分录使用自身的人力业务组织; 两者并存时清空默认策略类型与继承组织
        Set<String> isAllMatch = new HashSet<>(2);
        // Sorting makes the default seq follow ascending type id. Example: types {30,10,20} get
        // seq 1, 2 and 3 for 10, 20 and 30.
        List<Long> storedTypeReals = typeReals.stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
        for (Long type : storedTypeReals) {
            DynamicObject entry = strategyHelper.generateEmptyEntryDynamicObject("entryentity");
            entry.set("bussinessfield", type);
            entry.set("seq", seq++);
            // The parent path applies only when a parent exists and has entries; otherwise the
            // branch below uses the header's own hrbu.
            if (parentEntryMap != null && !parentEntryMap.isEmpty()) {
                DynamicObject parentTypeEntry = parentEntryMap.get(type);
                // With no parent entry for this type, the entry is still added but gets no hrbu,
                // source org or default strategy, and isAllMatch is unchanged.
                if (parentTypeEntry == null) {
                    LOGGER.error("createEntryDynamicObject() parentTypeEntry is null. orgTeamId:{},parentOrgTeamId:{}", orgStrategy.get("orgteam"), parentStrategy.get("orgteam"));
                } else {
                    /**
                     * 1. 若组织为管理范围内的组织, 则与父无关,自身决断
                     * 2. 若组织为非管理范围内的组织, 则需从db中获取属于该组织的人力业务组织
                     */
                    if (businessType2HRBu.get(type) == null || !businessType2HRBu.get(type).contains(orgStrategy.getLong("orgteam"))) {
                        // The org is not listed under this type's HR BU scope, so the parent's HR
                        // BU, source org and seq are copied, and the default strategy comes from
                        // the subclass's inherit key.
                        entry.set("entryhrbu", parentTypeEntry.get("entryhrbu"));
                        entry.set("entrysourceorg", parentTypeEntry.get("entrysourceorg"));
                        entry.set("entryinheritedorg", orgStrategy.get("inheritedorg"));
                        entry.set("seq", parentTypeEntry.get("seq"));/*输出优先顺序按管理员组织自身的优先顺序,与父一致*/
                        entry.set("entrydefstrategy", baseStrategys.get(fetchSpEntryStrategyKey(type)));
                        isAllMatch.add("1");
                    } else {/*使用自身hrbu*/
                        // The org is listed for this type, so its own orgteam serves as HR BU,
                        // source and inherited org, with the default strategy key.
                        Object hrBuDy = orgStrategy.get("orgteam");
                        entry.set("entryhrbu", hrBuDy);
                        entry.set("entrydefstrategy", baseStrategys.get(fetchDefEntryStrategyKey(type)));
                        entry.set("entrysourceorg", hrBuDy);
                        entry.set("entryinheritedorg", orgStrategy.getLong("orgteam"));
                        isAllMatch.add("2");
                    }
                }
            } else {
                // Without parent entries, the header's hrbu field, not orgteam, is used as the HR
                // BU.
                Object hrBuDy = orgStrategy.get("hrbu");
                entry.set("entryhrbu", hrBuDy);
                entry.set("entrydefstrategy", baseStrategys.get(fetchDefEntryStrategyKey(type)));
                entry.set("entrysourceorg", hrBuDy);
                entry.set("entryinheritedorg", orgStrategy.getLong("orgteam"));
                isAllMatch.add("2");
            }
            // Effective date, enable flag and org come from the header, and sourceentry points
            // back to the header id.
            entry.set("entryeffdt", orgStrategy.get("effdt"));
            entry.set("entryenable", orgStrategy.get("enable"));
            entry.set("entryorgteam", orgStrategy.get("orgteam"));
            entry.set("sourceentry", orgStrategy.get("id"));
            entryColl.add(entry);
        }
        // Mixed inheritance clears the header-level defaults. Example: type A copies from the
        // parent ("1") and type B uses its own HR BU ("2"), so the size is 2 and defstrategytype
        // and inheritedorg become null.
        if (isAllMatch.size() > 1) {
            orgStrategy.set("defstrategytype", null);
            orgStrategy.set("inheritedorg", null);
        }
    }

    /**
     * Loads only when the cache is empty, so later calls on this instance reuse the first result.
     * Rows are grouped by their business object id into sets of business type ids, covering every
     * business object of the admin-org type in a single load.
     */
    private void setBusinessTypeReal() {
        if (CollectionUtils.isEmpty(businessTypeTies)) {
            DynamicObject[] allBusinessTypeReals = InitStrategyServiceHelper.getAllBusinessTypeReal(ManageStrategyConstants.LONG_ORGTYPE_ADMINORG);
            businessTypeTies.putAll(Arrays.stream(allBusinessTypeReals).collect(Collectors.groupingBy(dy -> {
                        return dy.getLong("bussinessobject.id");
                    },
                    Collectors.mapping(dy -> dy.getLong("id"), Collectors.toSet()))));
            LOGGER.info("InitStrategyServiceImpl.setBusinessTypeReal(),businessTypeTies：{}", businessTypeTies);
        }
    }

    /**
     * 根据 fetchKey() 方法构造数据权控制Key,再将同Key的数据权通过"gropingBy"构造为集合,取第一项即可
     */
    private void setStrategyType() {
        // Loads only when empty; for each fetchKey the first row in the order returned by
        // getAllStrategyType is kept and later duplicates are dropped.
        if (CollectionUtils.isEmpty(baseStrategys)) {
            DynamicObject[] allStrategyTypes = InitStrategyServiceHelper.getAllStrategyType();
            baseStrategys.putAll(Arrays.stream(allStrategyTypes)
                    .collect(Collectors.groupingBy(this::fetchKey,
            Collectors.collectingAndThen(Collectors.toList(), value->value.get(0)))));
        }
    }

    /**
     * 构造数据权控制Key
     * @param dy
     */
    private String fetchKey(DynamicObject dy) {
        // Example: strategytype "X", business field id 10 and business object 20 give "X#10#20".
        return dy.getString("strategytype") + "#"
                + HRDynamicObjectUtils.getDynamicObjectFieldId(dy, "bussinessfield.id") + "#"
                + HRDynamicObjectUtils.getDynamicObjectFieldId(dy, "bussinessfield.bussinessobject");
    }

    /**
     * 建立关系, 根据业务类型获取预定义的数据权控制Key
     *
     * @param typeId 业务类型ID
     */
    protected abstract String fetchDefEntryStrategyKey(Long typeId);

    /**
     * 分录沿用上级人力业务组织时, 根据业务类型获取数据权控制Key
     *
     * @param typeId 业务类型ID
     */
    protected abstract String fetchSpEntryStrategyKey(Long typeId);

    /**
     * 获取头数据
     *
     * @param flag         supply：已存在, news:新增
     * @param saveModel    保存模型 包含所有需要的 Map 集合
     * @param orgId        管理员组织id
     * @param date         当天日期
     * @param objId        新增时的数据权控制id
     * @param serviceHelper
     * @return
     */
    protected DynamicObject getStrategyObject(String flag, InitStrategySaveModel saveModel,
                                              long orgId, Date date, long objId, HRBaseServiceHelper serviceHelper) {
        // Supply reuses the existing header found by org id and updates only the modify fields.
        // New headers get the given id and common fields, with enable taken from the admin org's
        // detail row.
        DynamicObject strategy;
        if ("supply".equals(flag)) {
            strategy = saveModel.getExistStrategys().get(orgId);
            /**
             * 补充的时候不须处理 effdt , enable
             */
            setSupplyCommonField(strategy, date);
        } else {
            strategy = serviceHelper.generateEmptyDynamicObject();

            strategy.set("id", objId);
            InitStrategyServiceHelper.setCommonField(strategy, date,
                    saveModel.getAdminOrgDetails().get(orgId).get("enable"));//默认
        }
        return strategy;
    }

    protected void setSupplyCommonField(DynamicObject dynamicObject, Date date) {
        // Stamps the modify time and sets the current request user as modifier; effdt and enable
        // are not changed.
        dynamicObject.set("modifytime", date);
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
    }

}
