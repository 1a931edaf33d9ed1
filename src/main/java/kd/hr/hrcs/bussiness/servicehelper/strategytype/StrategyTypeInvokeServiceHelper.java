/*
 * Works out, for a list of organization IDs, which organization's management strategy governs
 * employee or organization data, and returns a map from organization ID to a small map of strategy
 * objects. The public entry point switches on the strategy type code. Custom and self-organization
 * strategies are read on the requested orgs directly. Parent, group and company strategies are
 * read on ancestor orgs and then re-keyed to the requesting org by transferMapKey. Every builder
 * writes into one result map passed down the calls, one inner map per org.
 */
package kd.hr.hrcs.bussiness.servicehelper.strategytype;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * 与授权策略查询相关的工具类
 */
public class StrategyTypeInvokeServiceHelper {

    /**
     * Records empty strategy lookups, orgs with no group or company ancestor, and the group-to-org
     * mapping.
     */
    private static final Log LOG = LogFactory.getLog(StrategyTypeInvokeServiceHelper.class);
    /**
     * Property path of the business field ID, read on the strategy type object and on strategy
     * entry rows. It is also prefixed with "entryentity." when read from an entry collection.
     */
    private final static String FIELD_BUSSINESS_FIELD_ID = "bussinessfield.id";
    /**
     * Property path of the structural organization ID, used as the result key by the
     * self-organization builders and as the value side of the re-keying maps.
     */
    private final static String FIELD_ADMINORG_ID = "adminorg.id";

    /**
     * 初始化策略并将策略结果放入map，key是人事业务组织ID
     *
     * @param strategyTypeDy
     * @param orgIdList
     * @param objectType
     * @param isAllField     true--查询协议内所有字段的管理策略；false--查询单个字段的管理策略
     * @return
     */
    public Map<Long, Map<String, Object>> setResultMap(DynamicObject strategyTypeDy, List<Long> orgIdList, String objectType, Boolean isAllField) {
        // 结果集 -- key是组织ID
        Map<Long, Map<String, Object>> resultMap = new HashMap<>();

        // 通过组织ID得到相应的策略
        setResultMapById(strategyTypeDy, resultMap, orgIdList, objectType, isAllField);

        // The map stays empty when the strategy type is null, the org list is empty or the type
        // code has no branch.
        return resultMap;
    }

    /**
     * 查询策略结果
     *
     * @param resultMap
     * @param strategyTypeDy 业务字段和授权策略类型
     * @param orgIdList      管理员组织ID列表
     * @param objectType     1--员工；2--组织
     * @param isAllField     true--查询协议内所有字段的管理策略；false--查询单个字段的管理策略
     */
    private void setResultMapById(DynamicObject strategyTypeDy, Map<Long, Map<String, Object>> resultMap, List<Long> orgIdList, String objectType, Boolean isAllField) {
        // Nothing is added in these cases, but orgIdList itself must not be null because size() is
        // called on it.
        if (null == strategyTypeDy || orgIdList.size() == 0) {
            return;
        }
        // Read once for all branches, but the resolvers only use it for single-field lookups, when
        // isAllField is false.
        Long bussinessFieldId = strategyTypeDy.getLong(FIELD_BUSSINESS_FIELD_ID);
        //策略类型
        String strategyTypeFlag = strategyTypeDy.getString("strategytype");
        // Codes map to resolvers: 5 custom, 0 parent, 1 group, 2 company, 4 self. Any other code,
        // including 3, reaches default and adds nothing.
        switch (strategyTypeFlag) {
            case "5":
                // 自定义
                stayWithCustomOrg(resultMap, orgIdList, objectType, bussinessFieldId, isAllField);
                break;
            case "0":
                //留在父组织
                stayWithParentOrg(resultMap, orgIdList, bussinessFieldId, objectType, isAllField);
                break;
            case "1":
                //留在集团
                stayWithAdminOrgType(resultMap, orgIdList, bussinessFieldId, objectType, ManageStrategyConstants.ID_ORGTYPE_GROUP, isAllField);
                break;
            case "2":
                //留在公司
                stayWithAdminOrgType(resultMap, orgIdList, bussinessFieldId, objectType, ManageStrategyConstants.ID_ORGTYPE_COMPANY, isAllField);
                break;
            case "4":
                //留在本组织
                stayWithSelfOrg(resultMap, orgIdList, bussinessFieldId, objectType, isAllField);
                break;
            default:
                break;
        }
    }

    /**
     * 自定义
     *
     * @param resultMap
     * @param orgIdList
     * @param objectType
     * @param bussinessFieldId
     * @param isAllField
     */
    private void stayWithCustomOrg(Map<Long, Map<String, Object>> resultMap, List<Long> orgIdList, String objectType, Long bussinessFieldId, Boolean isAllField) {
        // Assigned only in the single-field branches; the all-field branches use their own local
        // array.
        DynamicObject[] strategyEntryDys = null;
        // "2" selects organization strategies and "1" employee strategies; any other object type
        // adds nothing. Strategies are read on the requested orgs themselves, so no re-keying
        // follows.
        if (HRStringUtils.equals(objectType, "2")) {
            //如果是组织
            if (isAllField) {
                DynamicObject[] strategyDys = StrategyServiceHelper.getOrgStrategyByOrgList(orgIdList);
                // All-field results are keyed by each strategy's orgteam.id and carry
                // field-prefixed keys such as "101hrbu" for field 101.
                bulidDefResultMap(strategyDys, resultMap, isAllField);
            } else {
                strategyEntryDys = StrategyServiceHelper.getOrgStrategyEntryByOrgListAndBussinessField(orgIdList, bussinessFieldId);
                // Passing a null defMap is allowed because buildEntryResultMap only touches defMap
                // when isAllField is true.
                buildEntryResultMap(strategyEntryDys, resultMap, isAllField, null);
            }
        } else if (HRStringUtils.equals(objectType, "1")) {
            //如果是员工
            if (isAllField) {
                DynamicObject[] strategyDys = StrategyServiceHelper.getEmpStrategyByOrgList(orgIdList);
                bulidDefResultMap(strategyDys, resultMap, isAllField);
            } else {
                strategyEntryDys = StrategyServiceHelper.getEmpStrategyEntryByOrgListAndBussinessField(orgIdList, bussinessFieldId);
                buildEntryResultMap(strategyEntryDys, resultMap, isAllField, null);
            }
        }
    }

    /**
     * 留在本组织
     *
     * @param resultMap
     * @param orgIdList
     * @param bussinessFieldId
     * @param bussinessObjectType
     * @param isAllField
     */
    private void stayWithSelfOrg(Map<Long, Map<String, Object>> resultMap, List<Long> orgIdList, Long bussinessFieldId, String bussinessObjectType, Boolean isAllField) {
        DynamicObject[] manageStrategyDys = null;
        // The lookups match the custom resolver, but the self builders key results by adminorg.id
        // and attach the HR business unit found for those IDs.
        if (HRStringUtils.equals(bussinessObjectType, "1")) {
            //员工管理策略
            if (isAllField) {
                DynamicObject[] strategyDys = StrategyServiceHelper.getEmpStrategyByOrgList(orgIdList);
                bulidSelfDefResultMap(strategyDys, resultMap);
            } else {
                manageStrategyDys = StrategyServiceHelper.getEmpStrategyEntryByOrgListAndBussinessField(orgIdList, bussinessFieldId);
                bulidSelfResultMap(manageStrategyDys, resultMap);
            }
        } else if (HRStringUtils.equals(bussinessObjectType, "2")) {
            //组织管理策略
            if (isAllField) {
                DynamicObject[] strategyDys = StrategyServiceHelper.getOrgStrategyByOrgList(orgIdList);
                bulidSelfDefResultMap(strategyDys, resultMap);
            } else {
                manageStrategyDys = StrategyServiceHelper.getOrgStrategyEntryByOrgListAndBussinessField(orgIdList, bussinessFieldId);
                bulidSelfResultMap(manageStrategyDys, resultMap);
            }
        }
    }

    /**
     * 留在本组织策略结果集：单个字段
     *
     * @param manageStrategyDys 管理策略query结果
     * @param strategyMapList   结果集
     */
    private void bulidSelfResultMap(DynamicObject[] manageStrategyDys, Map<Long, Map<String, Object>> strategyMapList) {
        // Each org gets its own entryMap holding its "inheritedorg" and, once found, its "hrbu".
        List<Object> adminOrgIdList = Lists.newArrayListWithExpectedSize(manageStrategyDys.length);
        for (DynamicObject dyObj : manageStrategyDys) {
            Long adminOrgId = dyObj.getLong("orgteam.id");
            Map<String, Object> entryMap = Maps.newHashMapWithExpectedSize(2);
            entryMap.put("inheritedorg", dyObj.getDynamicObject("orgteam"));
            adminOrgIdList.add(adminOrgId);
            // Each structural org ID is mapped before the business units are known; each unit is
            // added to the map of the org with its id afterwards.
            strategyMapList.put(adminOrgId, entryMap);
        }

        // 得到人事业务组织结果集
        DynamicObject[] hrbuDys = HRBUExtServiceHelper.getHROrgByIdList(adminOrgIdList);
        for (DynamicObject hrbuDy : hrbuDys) {
            strategyMapList.computeIfAbsent(hrbuDy.getLong("id"), id -> Maps.newHashMapWithExpectedSize(2)).put("hrbu", hrbuDy);
        }
    }

    /**
     * 留在本组织策略结果集：所有字段
     *
     * @param strategyDys       管理策略query结果
     * @param strategyMap       结果集
     */
    private void bulidSelfDefResultMap(DynamicObject[] strategyDys, Map<Long, Map<String, Object>> strategyMap) {
        // 先查询出结构组织列表，再通过结构范围组织查询出人事业务组织
        List<Object> adminOrgIdList = Lists.newArrayListWithExpectedSize(strategyDys.length);
        for (DynamicObject dy : strategyDys) {
            adminOrgIdList.add(dy.getLong("orgteam.id"));
        }
        // The batch lookup runs before the main loop so that each strategy can find its unit in
        // hrbuMap without another query.
        DynamicObject[] hrbuDys = HRBUExtServiceHelper.getHROrgByIdList(adminOrgIdList);

        // 人事业务组织列表
        Map<Long, Object> hrbuMap = Maps.newHashMapWithExpectedSize(hrbuDys.length);
        // The map is keyed by the unit's own id, but it is read at the field level with
        // adminOrgId. A unit is therefore found only when the two IDs are equal; otherwise null is
        // stored.
        for (DynamicObject hrbuDy : hrbuDys) {
            Long hrbuId = hrbuDy.getLong("id");
            hrbuMap.put(hrbuId, hrbuDy);
        }
        for (DynamicObject dy : strategyDys) {
            Long adminOrgId = dy.getLong("orgteam.id");
            DynamicObject inheritedOrgDy = dy.getDynamicObject("orgteam");
            // Each strategy gets its own defMap.
            Map<String, Object> defMap = Maps.newHashMapWithExpectedSize(16);
            defMap.put("inheritedorg", inheritedOrgDy);
            strategyMap.put(adminOrgId, defMap);

            // Each entry row adds keys prefixed with its field ID. For example, field 101 writes
            // "101inheritedorg" and "101hrbu", both taken from the strategy-level data.
            DynamicObjectCollection dyColl = dy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDy : dyColl) {
                //业务字段
                Long bussinessFieldId = entryDy.getLong(FIELD_BUSSINESS_FIELD_ID);

                defMap.put(bussinessFieldId + "inheritedorg", inheritedOrgDy);
                defMap.put(bussinessFieldId + "hrbu", hrbuMap.get(adminOrgId));

                strategyMap.put(adminOrgId, defMap);
            }
        }

    }

    /**
     * 留在父组织
     *
     * @param resultMap
     * @param orgIdList
     * @param bussinessFieldId
     * @param bussinessObjectType
     * @param isAllField
     */
    private void stayWithParentOrg(Map<Long, Map<String, Object>> resultMap, List<Long> orgIdList, Long bussinessFieldId, String bussinessObjectType, Boolean isAllField) {
        // The structure rows of the requested orgs supply each org's parentorg.id. The strategy is
        // then looked up on the parents rather than on the orgs themselves.
        DynamicObject[] adminOrgDys = StrategyServiceHelper.getStructOrgByOrgIdList(orgIdList);

        // 记录父组织id
        List<Long> parentIdList = Lists.newArrayListWithExpectedSize(adminOrgDys.length);
        //key是父组织ID，value是组织ID
        Map<Long, List<Long>> parentidOrgIdMap = Maps.newHashMapWithExpectedSize(adminOrgDys.length);
        for (DynamicObject dys : adminOrgDys) {
            Long parentId = dys.getLong("parentorg.id");
            parentIdList.add(parentId);
            // Maps parent ID to the requesting org IDs; requested orgs sharing a parent are all kept.
            parentidOrgIdMap.computeIfAbsent(parentId, id -> new ArrayList<>()).add(dys.getLong(FIELD_ADMINORG_ID));
        }

        // 从父组织集合中获取到父组织有设置策略的ID
        buildResultMapByOrgIdList(resultMap, parentIdList, bussinessFieldId, bussinessObjectType, isAllField);

        // 将key值 从parentID转为当前组织ID
        transferMapKey(resultMap, parentidOrgIdMap);
    }

    /**
     * 通过组织ID列表获取对应的策略，根据对象类型确定员工策略还是组织策略
     *
     * @param resultMap
     * @param orgIdList
     * @param bussinessFieldId
     * @param bussinessObjectType
     * @param isAllField
     */
    private void buildResultMapByOrgIdList(Map<Long, Map<String, Object>> resultMap, List<Long> orgIdList, Long bussinessFieldId, String bussinessObjectType, Boolean isAllField) {
        // "2" selects organization strategies and any other value falls back to employee
        // strategies, unlike the custom and self resolvers, which add nothing for unknown types.
        if (HRStringUtils.equals(bussinessObjectType, "2")) {
            if (isAllField) {
                // 得到组织所有字段策略
                DynamicObject[] strategyDys = StrategyServiceHelper.getOrgStrategyByOrgList(orgIdList);
                // An empty result is only logged; the build still runs and adds nothing for an
                // empty array.
                if (ObjectUtils.isEmpty(strategyDys)) {
                    LOG.error("buildResultMapByOrgIdList() org:{} orgStrategyDys is empty.", orgIdList);
                }
                bulidDefResultMap(strategyDys, resultMap, isAllField);
            } else {
                //得到组织单个字段策略
                DynamicObject[] manageStrategyDys = StrategyServiceHelper.getOrgStrategyEntryByOrgListAndBussinessField(orgIdList, bussinessFieldId);
                buildEntryResultMap(manageStrategyDys, resultMap, isAllField, null);
            }
        } else {
            if (isAllField) {
                // 得到员工所有字段策略
                DynamicObject[] strategyDys = StrategyServiceHelper.getEmpStrategyByOrgList(orgIdList);
                if (ObjectUtils.isEmpty(strategyDys)) {
                    LOG.error("buildResultMapByOrgIdList() org:{} empStrategyDys is empty.", orgIdList);
                }
                bulidDefResultMap(strategyDys, resultMap, isAllField);
            } else {
                //得到员工单个字段策略
                DynamicObject[] manageStrategyDys = StrategyServiceHelper.getEmpStrategyEntryByOrgListAndBussinessField(orgIdList, bussinessFieldId);
                buildEntryResultMap(manageStrategyDys, resultMap, isAllField, null);
            }
        }

    }

    /**
     * 所有字段策略结果集，需要设置继承组织
     *
     * @param strategyDys       管理员query结果
     * @param strategyMap       结果集
     * @param isAllField
     */
    private void bulidDefResultMap(DynamicObject[] strategyDys, Map<Long, Map<String, Object>> strategyMap, Boolean isAllField) {
        // Each strategy gets its own defMap, stored under its key; it also receives that
        // strategy's field-prefixed entries through buildEntryResultMap.
        for (DynamicObject dy : strategyDys) {
            Map<String, Object> defMap = Maps.newHashMapWithExpectedSize(16);
            //业务组织
            Long adminOrgId = dy.getLong("orgteam.id");
            //设置继承组织
            DynamicObject inheritedOrgDy = dy.getDynamicObject("orgteam");
            //设置原始组织
            DynamicObject sourceOrgDy = dy.getDynamicObject("sourceorg");

            defMap.put("inheritedorg", inheritedOrgDy);
            defMap.put("sourceorg", sourceOrgDy);
            strategyMap.put(adminOrgId, defMap);


            // 循环获取对应的具体字段策略
            DynamicObjectCollection strategyEntryDyColl = dy.getDynamicObjectCollection("entryentity");
            // The collection is copied to an array because buildEntryResultMap takes one. Passing
            // defMap makes the entry rows write into the same inner map as the strategy-level
            // keys.
            DynamicObject[] strategyEntryDys = new DynamicObject[strategyEntryDyColl.size()];
            strategyEntryDys = strategyEntryDyColl.toArray(strategyEntryDys);
            buildEntryResultMap(strategyEntryDys, strategyMap, isAllField, defMap);
        }
    }


    /**
     * 留在管理组织
     *
     * @param resultMap
     * @param orgIdList
     * @param bussinessFieldId
     * @param bussinessObjectType
     * @param adminOrgTypeId      管理组织类型 集团/公司
     * @param isAllField          true：全部字段，false：业务字段
     */
    private void stayWithAdminOrgType(Map<Long, Map<String, Object>> resultMap, List<Long> orgIdList, Long bussinessFieldId, String bussinessObjectType, Long adminOrgTypeId, Boolean isAllField) {
        // 查询组织的结构信息
        DynamicObject[] adminOrgStructDys = StrategyServiceHelper.getStructOrgByOrgIdList(orgIdList);

        // 获取到管理组织类型的组织(集团或者公司)
        Map<Integer, DynamicObject[]> groupAdminOrgDysMap = new HashMap<>();

        // The candidate group or company orgs are read once per structure level and reused for
        // orgs at that level. Each requested org then picks its nearest candidate ancestor by long
        // number.
        List<Long> groupIdList = new ArrayList<>();
        // 记录组织所在的管理组织信息
        Map<Long, List<Long>> grpoupidOrgIdMap = new HashMap<>();

        // 循环结构型组织
        for (DynamicObject dy : adminOrgStructDys) {
            // 得到集团或公司的组织信息
            DynamicObject[] groupAdminOrgDys = groupAdminOrgDysMap.computeIfAbsent(dy.getInt("level"), level -> StrategyServiceHelper.getAdminOrgByAdminorgType(adminOrgTypeId, level));
            DynamicObject groupDy = getGroupOrCampanyParentByLongnumber(groupAdminOrgDys, dy);
            // An org with no matching ancestor is logged and skipped, so it gets no entry after
            // re-keying.
            if (null == groupDy) {
                LOG.error("getGroupOrCampanyParentByLongnumber() groupDy:{} is null", dy.getLong(FIELD_ADMINORG_ID));
            } else {
                // 将集团组织id添加到组织列表中
                groupIdList.add(groupDy.getLong("id"));

                // 对应关系，key是集团id 或 公司id，value是组织id
                grpoupidOrgIdMap.computeIfAbsent(groupDy.getLong("id"), id -> new ArrayList<>()).add(dy.getLong(FIELD_ADMINORG_ID));
            }
        }
        LOG.info("getGroupOrCampanyParentByLongnumber() grpoupidOrgIdMap:{}", grpoupidOrgIdMap);

        // 通过集团组织查询集团下配置管理策略
        buildResultMapByOrgIdList(resultMap, groupIdList, bussinessFieldId, bussinessObjectType, isAllField);

        // Keys move from group or company ID to requesting org IDs. For example, company 5 found
        // for orgs 42 and 43 turns {5: m} into {42: m, 43: copy of m}.
        transferMapKey(resultMap, grpoupidOrgIdMap);
    }

    /**
     * 根据管理类型从上级找到集团或公司组织信息
     *
     * @param allAdminOrgDys    所有集团或公司组织
     * @param adminOrgStructDy  当前结构性范围查询对象
     * @return 上级管理组织
     */
    private DynamicObject getGroupOrCampanyParentByLongnumber(DynamicObject[] allAdminOrgDys, DynamicObject adminOrgStructDy) {
        DynamicObject parentDy = null;
        // 当前组织的longnumber
        String longNumber = adminOrgStructDy.getString("structlongnumber");

        // 通过！分割循环找段组织是否为管理组织
        String[] adminNumbers = longNumber.split("!");
        // A single segment means a root-level org. It returns null without checking whether the
        // org is itself a group or company.
        if (1 == adminNumbers.length) {
            return null;
        }

        // 管理组织number(key) 与 信息内容(value)
        Map<String, DynamicObject> orgNumberMap = Maps.newHashMapWithExpectedSize(allAdminOrgDys.length);
        for (DynamicObject adminOrgDy : allAdminOrgDys) {
            String adminOrgNumber = adminOrgDy.getString("structnumber");
            orgNumberMap.put(adminOrgNumber, adminOrgDy);
        }

        // 从长编码末段向上查找最近的管理组织
        for(int i = adminNumbers.length - 1; i >= 0; i--) {
            if (orgNumberMap.containsKey(adminNumbers[i])) {
                parentDy = orgNumberMap.get(adminNumbers[i]);
                break;
            }
        }
        return parentDy;
    }

    /**
     * 留在组织
     * @param resultMap
     * @param orgIdList
     * @param bussinessFieldId
     * @param isAllField
     */
    private void stayWithOrg(Map<Long, Map<String, Object>> resultMap, List<Long> orgIdList, Long bussinessFieldId, Boolean isAllField) {
        // Always reads organization strategies, whatever the object type. All-field and
        // single-field lookups go to the same builders as the other resolvers.
        if (isAllField) {
            //全部字段
            DynamicObject[] strategyDys = StrategyServiceHelper.getOrgStrategyByOrgList(orgIdList);
            bulidDefResultMap(strategyDys, resultMap, isAllField);
        } else {
            //业务字段
            DynamicObject[] strategyEntryDys = StrategyServiceHelper.getOrgStrategyEntryByOrgListAndBussinessField(orgIdList, bussinessFieldId);
            buildEntryResultMap(strategyEntryDys, resultMap, isAllField, null);
        }
    }

    /**
     * 查询管理员或者组织下所有字段的策略结果
     *
     * @param manageStrategyDys 管理员或组织策略中具体字段的query
     * @param strategyMap       字段结果
     * @param isAllField        false:认为业务字段查询 isAllField=true认为是业务协议下所有字段的查询
     * @param defMap            指定字段的默认信息（主要为了所有字段策略下，将已设置默认依据的字段也设置到Map中）
     */
    private void buildEntryResultMap(DynamicObject[] manageStrategyDys, Map<Long, Map<String, Object>> strategyMap, Boolean isAllField, Map<String, Object> defMap) {
        // Null or empty input adds nothing. In the all-field path, defMap then keeps only the
        // strategy-level keys already put by the caller.
        if (null == manageStrategyDys || manageStrategyDys.length < 1) {
            return;
        }
        //adminOrgId-----设置默认值
        Long adminOrgId = 0L;
        if (isAllField) {
            Map<String, DynamicObject> resultStrategyMap = new HashMap<>(16);
            Map<String, DynamicObject> resultStrategyDefMap = new HashMap<>(16);
            for (DynamicObject dyObj : manageStrategyDys) {
                adminOrgId = dyObj.getLong("entryorgteam.id");
                //字段--组织
                resultStrategyDefMap.put(dyObj.getLong(FIELD_BUSSINESS_FIELD_ID) + String.valueOf(adminOrgId), dyObj);
            }
            // resultStrategyMap starts empty, so this copies every entry into it.
            compareEntryAndDefEntryMap(resultStrategyMap, resultStrategyDefMap);

            //单个管理分类下所有字段的数据集
            setMoreEntryMap(strategyMap, resultStrategyMap, defMap, adminOrgId);
        } else {
            // Single-field rows are keyed by their orgteam.id, with no field prefix.
            addStrategyMapByField(manageStrategyDys, strategyMap);
        }
    }

    /**
     * 查询出指定字段对应的结果
     *
     * @param manageStrategyDys 管理员组织或员工管理策略指定字段的详情
     * @param strategyMap
     */
    private void addStrategyMapByField(DynamicObject[] manageStrategyDys, Map<Long, Map<String, Object>> strategyMap) {
        Map<Long, DynamicObject> resultStrategyMap = new HashMap<>(16);
        Map<Long, DynamicObject> resultStrategyDefMap = new HashMap<>(16);
        for (DynamicObject dyObj : manageStrategyDys) {
            // One row is kept per org; when several rows share an orgteam.id, the last one wins.
            Long adminOrgId = dyObj.getLong("orgteam.id");
            resultStrategyDefMap.put(adminOrgId, dyObj);
        }
        //存储用Map
        compareEntryAndDefEntryMap(resultStrategyMap, resultStrategyDefMap);

        //单个字段的数据集
        setSingleEntryMap(strategyMap, resultStrategyMap);
    }


    //根据不同管理级别所对应的所有字段策略赋值
    private void setMoreEntryMap(Map<Long, Map<String, Object>> strategyMap, Map<String, DynamicObject> resultStrategyMap, Map<String, Object> defMap, Long adminOrgId) {
        for (Map.Entry<String, DynamicObject> entry : resultStrategyMap.entrySet()) {
            DynamicObject mapValue = entry.getValue();
            Long bussinessFieldId = mapValue.getLong(FIELD_BUSSINESS_FIELD_ID);

            DynamicObject hrbuDy = mapValue.getDynamicObject("entryhrbu");
            DynamicObject inheritedOrgDy = mapValue.getDynamicObject("entryorgteam");
            DynamicObject sourceOrgDy = mapValue.getDynamicObject("entrysourceorg");

            // Writes into the caller's defMap, so defMap must be non-null here. For field 101 the
            // keys are "101hrbu", "101inheritedorg" and "101sourceorg".
            defMap.put(bussinessFieldId + "hrbu", hrbuDy);
            defMap.put(bussinessFieldId + "inheritedorg", inheritedOrgDy);
            defMap.put(bussinessFieldId + "sourceorg", sourceOrgDy);
        }
        // The whole defMap is stored under the org ID left by buildEntryResultMap's loop, meaning
        // the last row's entryorgteam.id.
        strategyMap.put(adminOrgId, defMap);
    }

    //指定业务字段策略赋值
    private void setSingleEntryMap(Map<Long, Map<String, Object>> strategyMap, Map<Long, DynamicObject> resultStrategyMap) {
        // Each org key gets its own entryMap.
        for (Map.Entry<Long, DynamicObject> entry : resultStrategyMap.entrySet()) {
            Map<String, Object> entryMap = Maps.newHashMapWithExpectedSize(3);
            Long mapKey = entry.getKey();
            DynamicObject mapValue = entry.getValue();

            //人事业务组织
            DynamicObject hrbuDy = mapValue.getDynamicObject("hrbu");
            //管理操作组
            DynamicObject inheritedOrgDy = mapValue.getDynamicObject("orgteam");
            //原始操作组
            DynamicObject sourceOrgDy = mapValue.getDynamicObject("sourceorg");
            entryMap.put("hrbu", hrbuDy);
            entryMap.put("inheritedorg", inheritedOrgDy);
            entryMap.put("sourceorg", sourceOrgDy);
            strategyMap.put(mapKey, entryMap);
        }
    }

    //变更策略集合的key
    private void transferMapKey(Map<Long, Map<String, Object>> resultMap, Map<Long, List<Long>> xxxOrgIdMap) {
        // New keys are collected in a separate map because adding to resultMap during the
        // iteration would throw ConcurrentModificationException. Removal goes through the iterator
        // for the same reason.
        Map<Long, Map<String, Object>> newResultMap = new HashMap<>();
        Iterator<Map.Entry<Long, Map<String, Object>>> iterator = resultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Map<String, Object>> next = iterator.next();
            Long groupId = next.getKey();
            List<Long> orgIds = xxxOrgIdMap.get(groupId);
            Map<String, Object> map = resultMap.get(groupId);
            // Keys with no mapping stay under their original ID; each mapped org gets its own copy.
            if (map != null && orgIds != null) {
                iterator.remove();
                orgIds.forEach(orgId -> newResultMap.put(orgId, new HashMap<>(map)));
            }
        }
        // Applied after the loop. A moved key equal to a key still present replaces that key's
        // value.
        resultMap.putAll(newResultMap);
    }

    //对比两张Map集合
    private void compareEntryAndDefEntryMap(Map entryMap, Map defEntryMap) {
        // Uses raw types and copies only the entries whose key is absent from entryMap, so
        // existing entries in entryMap win. With an empty entryMap this is a shallow copy of
        // defEntryMap.
        Iterator entries = defEntryMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            Object key = entry.getKey();
            DynamicObject value = (DynamicObject) entry.getValue();
            if (!entryMap.containsKey(key)) {
                entryMap.put(key, value);
            }
        }
    }


}
