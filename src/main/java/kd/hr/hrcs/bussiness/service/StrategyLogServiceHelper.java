/*
 * Records change-log rows for strategy data in the hbss_logview entity. Callers supply one of
 * three inputs: new and old objects, old objects plus a new HR org name, or a map of prepared
 * change rows. The builders pair each new object with its old one by id, render both sides as
 * text, and keep only objects whose texts differ. Each kept object becomes an AppLogInfo whose
 * content is JSON holding "k" (pk), "f" (op flag) and "c" (number), plus one entry per changed row
 * keyed by row id with "o", "n", "c" and "t". saveLog persists them, and the write methods log and
 * swallow failures.
 */
package kd.hr.hrcs.bussiness.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.log.AppLogInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description: 操作日志的辅助类
 */
public class StrategyLogServiceHelper {

    /**
     * Shared logger that receives the messages of exceptions swallowed by the write methods.
     */
    private static final Log LOG = LogFactory.getLog(StrategyLogServiceHelper.class);

    /**
     * 比较新旧数据包并写入日志，异常只记录不抛出
     *
     * @param newDys        新数据包
     * @param oldDys        旧数据包
     * @param strategyLogEnum 判断变化的枚举
     * @param isEntry       是否按分录处理
     * @param dynamicObjectType 动态对象类型
     */
    public static void writeLog(DynamicObject[] newDys, DynamicObject[] oldDys, StrategyLogEnum strategyLogEnum, boolean isEntry, DynamicObjectType... dynamicObjectType) {
        // The length check sits inside the try, so even a null array only produces an error log
        // and the caller's operation continues.
        try {
            // With no new objects there is nothing to compare, so no log rows are written.
            if (newDys.length == 0) {
                return;
            }
            // The varargs type is passed through unchanged; an empty array makes newAppLogInfo
            // take the form id from each object's own type.
            List<AppLogInfo> appLogInfos = buildAppLogInfo(newDys, oldDys, strategyLogEnum, isEntry, dynamicObjectType);
            saveLog(appLogInfos);
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, and nothing is rethrown.
            LOG.error("StrategyLogServiceHelper-writeLog():{}", e.getMessage());
        }
    }

    /**
     * Same flow as writeLog but driven by the old objects alone; the new side is rebuilt from each
     * old object with newHrbuName swapped in.
     */
    public static void writeLogSimple(DynamicObject[] oldDys, String newHrbuName, StrategyLogEnum strategyLogEnum, DynamicObjectType dynamicObjectType) {
        try {

            // Returns before building anything when there are no old objects to log.
            if (oldDys.length == 0) {
                return;
            }
            List<AppLogInfo> appLogInfos = buildAppLogInfoSimple(oldDys, newHrbuName, strategyLogEnum, dynamicObjectType);
            saveLog(appLogInfos);
        } catch (Exception e) {
            LOG.error("StrategyLogServiceHelper-writeLog():{}", e.getMessage());
        }
    }



    /**
     * 保存日志
     *
     * @param appLogInfos 应用程序日志信息
     */
    public static void saveLog(List<AppLogInfo> appLogInfos) {
        // Every row goes into the hbss_logview entity through one helper, and the whole batch is
        // saved with a single call.
        HRBaseServiceHelper logview = new HRBaseServiceHelper("hbss_logview");
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (AppLogInfo appLogInfo : appLogInfos) {
            DynamicObject dyn = logview.generateEmptyDynamicObject();
            // Each row gets its own id from the t_hbss_log sequence rather than any id carried by
            // the AppLogInfo.
            dyn.set("id", DB.genLongId("t_hbss_log"));
            dyn.set("user", appLogInfo.getUserID());
            dyn.set("bizapp", appLogInfo.getBizAppID());
            dyn.set("bizobj", appLogInfo.getBizObjID());
            dyn.set("modifybillid", appLogInfo.getModifyBillID());
            dyn.set("modifybillno", appLogInfo.getModifyBillNo());
            dyn.set("modifyContent", appLogInfo.getModifyContent());
            dyn.set("optime", appLogInfo.getOpTime());
            dynamicObjectCollection.add(dyn);
        }
        // An empty input list still reaches save, with an empty collection.
        logview.save(dynamicObjectCollection);
    }


    /**
     * Builds one AppLogInfo per map key, which is the bill pk, from prepared rows shaped [rowId,
     * billNo, fieldName, oldHrbu, oldDate, newHrbu]. The timestamp serves as both the operation
     * time and the new effective date. For example, key 100 with one row [7, "A01", "F", "OrgX",
     * d1, "OrgY"] yields {"k":"100","f":"","c":"A01","7":{o:OrgX/d1, n:OrgY/timestamp, c:"F",
     * t:"2"}}.
     */
    public static List<AppLogInfo> buildAppLogInfos(Map<Long, List<Object[]>> logChangeMap, Timestamp timestamp, DynamicObjectType dynamicObjectType) {

        List<AppLogInfo> appLogInfoList = Lists.newArrayListWithExpectedSize(logChangeMap.size());
        for (Map.Entry<Long, List<Object[]>> entry : logChangeMap.entrySet()) {
            // No object is passed, so dynamicObjectType must be non-null or newAppLogInfo fails on
            // the null object.
            AppLogInfo appLogInfo = newAppLogInfo(timestamp, null, dynamicObjectType);
            List<Object[]> list = entry.getValue();
            // The key is used as-is without an op flag suffix, which matches INHERITEDORG_MODIFY
            // because its flag is empty.
            appLogInfo.setModifyBillID(String.valueOf(entry.getKey()));
            //单据编码取第一条变化记录的编码
            appLogInfo.setModifyBillNo((String) list.get(0)[1]);
            HashMap<String, Object> entityModifyInfoMap = Maps.newHashMapWithExpectedSize(16);
            entityModifyInfoMap.put("k", String.valueOf(entry.getKey()));
            // The op flag and change type are always taken from INHERITEDORG_MODIFY, whatever enum
            // other callers use.
            entityModifyInfoMap.put("f", StrategyLogEnum.INHERITEDORG_MODIFY.getOpFlag());
            entityModifyInfoMap.put("c", (String) list.get(0)[1]);
            // Every row is recorded, with no comparison of old against new, so each list must hold
            // at least one row because index 0 is read above.
            list.forEach(ob -> {
                //k,单据pk  ，f，操作类型，c，单据编号 ，o,老的值， n，新的值，c，变动的字段，t变更类型 ，
                HashMap<String, String> entryModifyInfo = Maps.newHashMapWithExpectedSize(4);
                entryModifyInfo.put("o", splicingContent(ob[3], ob[4]));
                entryModifyInfo.put("n", splicingContent(ob[5], timestamp));
                entryModifyInfo.put("c", (String) ob[2]);
                entryModifyInfo.put("t", StrategyLogEnum.INHERITEDORG_MODIFY.getChangeType());//策略变更类型的日志。
                // Rows with the same ob[0] overwrite each other, so the last one wins.
                entityModifyInfoMap.put(String.valueOf(ob[0]),entryModifyInfo);
            });
            // The map is serialized to JSON, so the one- and two-letter keys become the stored
            // content format.
            appLogInfo.setModifyContent(JSONObject.toJSONString(entityModifyInfoMap));
            appLogInfoList.add(appLogInfo);
        }
        return appLogInfoList;
    }


    /**
     * 构造日志信息对象
     *
     * @param dys        新值集合
     * @param oldDys     老值集合
     * @param strategyLogEnum     变更类型
     * @param isEntry    是否按分录处理
     * @param dynamicObjectType 对象类型
     * @return {@link List}<{@link AppLogInfo}>
     */
    public static List<AppLogInfo> buildAppLogInfo(DynamicObject[] dys, DynamicObject[] oldDys, StrategyLogEnum strategyLogEnum, boolean isEntry, DynamicObjectType... dynamicObjectType) {
        // Indexes old objects by their "id"; if two share an id, the later one replaces the
        // earlier.
        Map<Long, DynamicObject> idToDy = Arrays.stream(oldDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (oldValue, newValue) -> newValue));
        List<AppLogInfo> list = Lists.newArrayListWithExpectedSize(dys.length);
        // One time value is shared by every AppLogInfo built in this call.
        Date now = TimeServiceHelper.now();
        for (DynamicObject dynamicObject : dys) {
            Object pkValObj = dynamicObject.getPkValue();
            if (null != pkValObj) {
                //k,单据pk  ，f，操作类型，c，单据编号 ，o,老的值， n，新的值，c，变动的字段，t变更类型 ，
                HashMap<String, Object> entityModifyInfoMap = Maps.newHashMapWithExpectedSize(16);
                // In entry mode the objects are entry rows, so "k" holds the parent bill pk
                // instead of the row's own pk.
                entityModifyInfoMap.put("k", isEntry ? dynamicObject.get("parent") : pkValObj);
                AppLogInfo logInfo = newAppLogInfo(now, dynamicObject, dynamicObjectType);
                // The bill id is the pk with the op flag appended. For example, pk 100 with
                // USER_NEW gives "100+", and with any other enum value it stays "100", because
                // those flags are empty.
                logInfo.setModifyBillID((isEntry ? dynamicObject.get("parent") : pkValObj) + strategyLogEnum.getOpFlag());
                entityModifyInfoMap.put("f", strategyLogEnum.getOpFlag());
                // Prefers the related orgteam's number and falls back to the object's own number
                // when that is blank.
                String number = dynamicObject.getString("orgteam.number");
                if (HRStringUtils.isBlank(number)) {
                    number = dynamicObject.getString("number");
                }
                logInfo.setModifyBillNo(number);
                entityModifyInfoMap.put("c", number);
                // Entry mode compares the object itself with its old version; otherwise each row
                // of its entryentity is compared. Both return how many differences they added to
                // the map.
                int count = isEntry ? getEntryModifyContent(strategyLogEnum, idToDy, dynamicObject, entityModifyInfoMap) : getModifyContent(strategyLogEnum, idToDy, dynamicObject, entityModifyInfoMap);
                // Objects with no detected difference produce no log entry, even though the map
                // already holds k, f and c.
                if (count > 0) {
                    logInfo.setModifyContent(JSONObject.toJSONString(entityModifyInfoMap));
                    list.add(logInfo);
                }
            }
        }
        return list;
    }


    /**
     * 构造日志信息对象Simple（专属于策略里面的简便版实现）
     *
     * @param dys        新集合
     * @param hrbuName   新的默认HR管理组织名称
     * @param strategyLogEnum     变更类型
     * @param dynamicObjectType 对象类型
     * @return {@link List}<{@link AppLogInfo}>
     */
    public static List<AppLogInfo> buildAppLogInfoSimple(DynamicObject[] dys,String hrbuName, StrategyLogEnum strategyLogEnum, DynamicObjectType dynamicObjectType) {
        // Unlike buildAppLogInfo, this path has no old/new pairing; each element is an old entry
        // row, and the new text is derived from it.
        List<AppLogInfo> list = Lists.newArrayListWithExpectedSize(dys.length);
        Date now = TimeServiceHelper.now();
        for (DynamicObject dynamicObject : dys) {
            Object pkValObj = dynamicObject.getPkValue();
            if (null != pkValObj) {
                //k,单据pk  ，f，操作类型，c，单据编号 ，o,老的值， n，新的值，c，变动的字段，t变更类型 ，
                HashMap<String, Object> entityModifyInfoMap = Maps.newHashMapWithExpectedSize(16);
                // The rows are always treated as entries, so "k" and the bill id come from the
                // parent.
                entityModifyInfoMap.put("k", dynamicObject.get("parent"));
                AppLogInfo logInfo = newAppLogInfo(now, dynamicObject, dynamicObjectType);
                logInfo.setModifyBillID(dynamicObject.get("parent") + strategyLogEnum.getOpFlag());
                entityModifyInfoMap.put("f", strategyLogEnum.getOpFlag());
                String number = dynamicObject.getString("orgteam.number");
                if (HRStringUtils.isBlank(number)) {
                    number = dynamicObject.getString("number");
                }
                logInfo.setModifyBillNo(number);
                entityModifyInfoMap.put("c", number);
                // Returns 1 only when swapping in hrbuName changes the rendered text, so a row
                // whose HR org already has that name is not logged.
                int count =  getEntryModifyContentSimple(strategyLogEnum, hrbuName, dynamicObject, entityModifyInfoMap) ;
                if (count > 0) {
                    logInfo.setModifyContent(JSONObject.toJSONString(entityModifyInfoMap));
                    list.add(logInfo);
                }
            }
        }
        return list;
    }


    /**
     * 获取修改内容
     *
     * @param strategyLogEnum              日志变更类型
     * @param idToDy           id到旧数据的映射
     * @param dynamicObject    新数据
     * @param entityModifyInfoMap 实体修改信息映射
     * @return int
     */
    private static int getEntryModifyContent(StrategyLogEnum strategyLogEnum, Map<Long, DynamicObject> idToDy,
                                             DynamicObject dynamicObject, HashMap<String, Object> entityModifyInfoMap) {
        HashMap<String, String> entryModifyInfo = Maps.newHashMapWithExpectedSize(4);
        // Looks up the old row by the same id; a missing old row renders as "", so a newly added
        // row always counts as changed.
        entryModifyInfo.put("o", splicingEntryContent(idToDy.get(dynamicObject.getLong("id"))));
        entryModifyInfo.put("n", splicingEntryContent(dynamicObject));
        entryModifyInfo.put("c", dynamicObject.getString("bussinessfield.name"));
        entryModifyInfo.put("t", strategyLogEnum.getChangeType());//策略变更类型的日志。
        // Changes are detected on the fully rendered text, so any difference in strategy, HR org,
        // reference org or effective date counts, and equal text means nothing is recorded.
        if (!entryModifyInfo.get("o").equals(entryModifyInfo.get("n"))) {
            entityModifyInfoMap.put(dynamicObject.getString("id"), entryModifyInfo);
            return 1;
        }
        return 0;
    }

    /**
     * 获取修改内容
     *
     * @param strategyLogEnum              日志变更类型
     * @param hrbuName 新的默认HR管理组织名称
     * @param dynamicObject    旧数据
     * @param entityModifyInfoMap 实体修改信息映射
     * @return int
     */
    private static int getEntryModifyContentSimple(StrategyLogEnum strategyLogEnum, String hrbuName,
                                             DynamicObject dynamicObject, HashMap<String, Object> entityModifyInfoMap) {
        // The old text is rendered from the row's own strategy, hrbu, inheritedorg and effdt
        // fields.
        HashMap<String, String> entryModifyInfo = Maps.newHashMapWithExpectedSize(4);
        entryModifyInfo.put("o", splicingEntryContent(dynamicObject));
        //没有数据时不记录变化
        if (dynamicObject == null) {
            return 0;
        }
        // The new text reuses the row's strategy, reference org and effective date, so only the HR
        // org part can differ from the old text.
        entryModifyInfo.put("n", splicingEntryContent(
                dynamicObject.getString("strategy.name"), hrbuName,dynamicObject.getString("inheritedorg.name")
                ,dynamicObject.getDate("effdt")));
        entryModifyInfo.put("c", dynamicObject.getString("bussinessfield.name"));
        entryModifyInfo.put("t", strategyLogEnum.getChangeType());//策略变更类型的日志。
        // The row is added under its own id only when the HR org name actually changes the text.
        if (!entryModifyInfo.get("o").equals(entryModifyInfo.get("n"))) {
            entityModifyInfoMap.put(dynamicObject.getString("id"), entryModifyInfo);
            return 1;
        }
        return 0;
    }

    /**
     * 获取修改内容
     *
     * @param strategyLogEnum              日志变更类型
     * @param idToDy           id到旧数据的映射
     * @param dynamicObject    新数据
     * @param entityModifyInfoMap 实体修改信息映射
     * @return int
     */
    private static int getModifyContent(StrategyLogEnum strategyLogEnum, Map<Long, DynamicObject> idToDy,
                                        DynamicObject dynamicObject, HashMap<String, Object> entityModifyInfoMap) {
        // Compares each row of the new object's entryentity with the row of the same id in the old
        // object's entryentity.
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        // When no old object matches this pk, the lookup map stays empty and every row is compared
        // against a missing old row.
        DynamicObject object = idToDy.get(dynamicObject.getPkValue());
        Map<Long, DynamicObject> idToEntry;
        if (object == null) {
            idToEntry = Maps.newHashMap();
        } else {
            DynamicObjectCollection oldEntryentity = object.getDynamicObjectCollection("entryentity");
            // Old rows are indexed by id; on duplicate ids the later row wins.
            idToEntry = oldEntryentity.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (oldValue, newValue) -> newValue));
        }
        int count = 0;
        for (DynamicObject entry : entryentity) {
            HashMap<String, String> entryModifyInfo = Maps.newHashMapWithExpectedSize(4);
            //启用、禁用只记录状态切换，其他类型比较新旧分录内容
            if (strategyLogEnum.getChangeType().equals("4")) {
                entryModifyInfo.put("o", (String) strategyLogEnum.getFunction().apply(false));
                entryModifyInfo.put("n", (String) strategyLogEnum.getFunction().apply(true));
            } else if (strategyLogEnum.getChangeType().equals("5")) {
                entryModifyInfo.put("o", (String) strategyLogEnum.getFunction().apply(true));
                entryModifyInfo.put("n", (String) strategyLogEnum.getFunction().apply(false));
            } else {
                // For other types the enum function renders each side; a missing old row renders
                // as "", so new rows are counted as changes.
                entryModifyInfo.put("o", (String) strategyLogEnum.getFunction().apply((idToEntry.get(entry.getLong("id")))));
                entryModifyInfo.put("n", (String) strategyLogEnum.getFunction().apply(entry));
            }
            entryModifyInfo.put("c", entry.getString("bussinessfield.name"));
            entryModifyInfo.put("t", strategyLogEnum.getChangeType());//策略变更类型的日志。
            // The count rises only for rows whose texts differ, and those rows are added to the
            // map keyed by row id.
            if (!entryModifyInfo.get("o").equals(entryModifyInfo.get("n"))) {
                count++;
                entityModifyInfoMap.put(entry.getString("id"), entryModifyInfo);
            }
        }
        return count;
    }

    /**
     * new应用日志信息
     *
     * @param now           现在
     * @param dynamicObject 动态对象
     * @param dynamicObjectType 动态对象类型
     * @return {@link AppLogInfo}
     */
    public static AppLogInfo newAppLogInfo(Date now, DynamicObject dynamicObject, DynamicObjectType... dynamicObjectType) {
        // Every entry is stamped with the current request user and the fixed operation name
        // "save".
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        // An explicit type takes precedence; without one, the object must be non-null so its own
        // type name can serve as the form id.
        String formId = dynamicObjectType.length > 0 ? dynamicObjectType[0].getName() : dynamicObject.getDynamicObjectType().getName();
        logInfo.setBizObjID(formId);
        // The app id is resolved from the form id, so an AppLogInfo's app and object always refer
        // to the same form.
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(formId));
        logInfo.setOpTime(now);
        logInfo.setOpName("save");
        return logInfo;
    }


    /**
     * 拼接业务状态内容
     *
     * @param bussinessType 是否启用
     * @return {@link String}
     */
    public static String splicingStatusContent(boolean bussinessType) {
        // true renders the enabled status text and false the disabled text; ORG_ENABLE and
        // ORG_DISABLE feed these as fixed old and new values.
        if (bussinessType)
            return ResManager.loadKDString("业务状态：启用。", "StrategyLogServiceHelper_4", "hrmp-hrcs-business", new Object[0]);
        return ResManager.loadKDString("业务状态：禁用。", "StrategyLogServiceHelper_5", "hrmp-hrcs-business", new Object[0]);
    }

    /**
     * 拼接字符串
     *
     * @param dynamicObject 动态对象
     * @return {@link String}
     */
    public static String splicingContent(DynamicObject dynamicObject) {
        // A new formatter is created on each call, so no date formatter is shared between threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder stringBuilder = new StringBuilder();
        // A null row renders as "", which callers treat as "no old value" when comparing texts.
        if (Objects.isNull(dynamicObject)) return "";
        stringBuilder.append(ResManager.loadKDString("● 策略：", "StrategyLogServiceHelper_0", "hrmp-hrcs-business", new Object[0]))
                .append(dynamicObject.getString("entrydefstrategy.name"))
                .append(System.getProperty("line.separator"))
                .append(ResManager.loadKDString("● 默认HR管理组织：", "StrategyLogServiceHelper_1", "hrmp-hrcs-business", new Object[0]))
                .append(dynamicObject.getString("entryhrbu.name"))
                .append(System.getProperty("line.separator"))
                .append(ResManager.loadKDString("● 参照组织：", "StrategyLogServiceHelper_2", "hrmp-hrcs-business", new Object[0]))
                .append(dynamicObject.getString("entryinheritedorg.name"))
                .append(System.getProperty("line.separator"))
                .append(ResManager.loadKDString("● 生效日期：", "StrategyLogServiceHelper_3", "hrmp-hrcs-business", new Object[0]))
                .append(simpleDateFormat.format(dynamicObject.getDate("entryeffdt")));
        // Null names are appended as the text "null"; every occurrence of that text is replaced
        // with a space before returning.
        return stringBuilder.toString().replaceAll("null", " ");
    }

    /**
     * Expects objects[0] to be an HR org name and objects[1] a date; buildAppLogInfos passes old
     * and new values in that order.
     */
    public static String splicingContent(Object... objects) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder stringBuilder = new StringBuilder();
        // Only a null array returns ""; fewer than two elements is not checked before indexing.
        if (Objects.isNull(objects)) return "";
        stringBuilder
                .append(ResManager.loadKDString("● 默认HR管理组织：", "StrategyLogServiceHelper_1", "hrmp-hrcs-business", new Object[0]))
                .append(objects[0])
                .append(System.getProperty("line.separator"))
                .append(ResManager.loadKDString("● 生效日期：", "StrategyLogServiceHelper_3", "hrmp-hrcs-business", new Object[0]))
                .append(simpleDateFormat.format(objects[1]));
        return stringBuilder.toString().replaceAll("null", " ");
    }

    /**
     * Reads the non-prefixed fields (strategy, hrbu, inheritedorg, effdt), unlike splicingContent,
     * which reads the "entry"-prefixed ones.
     */
    public static String splicingEntryContent(DynamicObject dynamicObject) {
        if (Objects.isNull(dynamicObject)) return "";
        return splicingEntryContent(dynamicObject.getString("strategy.name"), dynamicObject.getString("hrbu.name"),
                dynamicObject.getString("inheritedorg.name"), dynamicObject.getDate("effdt"));
    }

    /**
     * Produces four labelled lines in a fixed order: strategy, default HR org, reference org,
     * effective date as yyyy-MM-dd. Two renderings are equal exactly when these four values are.
     */
    public static String splicingEntryContent(String strategyName, String hrbuName, String inheritedOrgName, Date effectiveDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ResManager.loadKDString("● 策略：", "StrategyLogServiceHelper_0", "hrmp-hrcs-business", new Object[0]))
                .append(strategyName)
                .append(System.getProperty("line.separator"))
                .append(ResManager.loadKDString("● 默认HR管理组织：", "StrategyLogServiceHelper_1", "hrmp-hrcs-business", new Object[0]))
                .append(hrbuName)
                .append(System.getProperty("line.separator"))
                .append(ResManager.loadKDString("● 参照组织：", "StrategyLogServiceHelper_2", "hrmp-hrcs-business", new Object[0]))
                .append(inheritedOrgName)
                .append(System.getProperty("line.separator"))
                .append(ResManager.loadKDString("● 生效日期：", "StrategyLogServiceHelper_3", "hrmp-hrcs-business", new Object[0]))
                .append(simpleDateFormat.format(effectiveDate));
        // Nulls printed as "null" become spaces, so a null name and a blank name render alike.
        return stringBuilder.toString().replaceAll("null", " ");
    }

    /**
     * toBeModify values are the new objects and strategies the old ones; they are compared per
     * entryentity row as ORG_MODIFY.
     */
    public static void writeModifyLog(Map<Long, DynamicObject> toBeModify, DynamicObject[] strategies) {
        // Runs once on a thread pool under a name carrying the current millis, so the caller does
        // not wait and any failure is only logged by writeLog.
        ThreadPools.executeOnce("StrategyLogServiceHelper-orgModify-" + new Date().getTime(),
                () -> StrategyLogServiceHelper.writeLog(toBeModify.values().toArray(new DynamicObject[0]), strategies, StrategyLogEnum.ORG_MODIFY, false)
        );
    }


    /**
     * Each constant couples a change type stored as "t", an op flag appended to the bill id and
     * stored as "f", and a function that renders a row or status as comparable text.
     */
    public enum StrategyLogEnum {
        //new 新增策略
        USER_NEW("1", "+", dy -> splicingContent((DynamicObject) dy)),
        //modify 修改策略
        USER_MODIFY("1", "", dy -> splicingContent((DynamicObject) dy)),
        //modify 机构人员参照组织修改
        INHERITEDORG_MODIFY("2", "", dy -> splicingContent((DynamicObject) dy)),
        //modify 机构默认策略修改
        ORG_MODIFY("3", "", dy -> splicingContent((DynamicObject) dy)),
        //enable 机构参照启用
        ORG_ENABLE("4", "", flag -> splicingStatusContent((Boolean) flag)),
        //disable 机构参照禁用
        ORG_DISABLE("5", "", flag -> splicingStatusContent((Boolean) flag));

        /**
         * "1" is shared by USER_NEW and USER_MODIFY; "4" and "5" switch getModifyContent to fixed
         * status texts.
         */
        private final String changeType;
        /**
         * Only USER_NEW has a non-empty flag, "+", so new-strategy log ids differ from modify log
         * ids for the same pk.
         */
        private final String opFlag;
        /**
         * Stored as a raw Function, so callers cast its result to String; status constants expect
         * a Boolean input and the others a DynamicObject or null.
         */
        private final Function function;


        /**
         * The constructor only stores its arguments; no value is checked.
         */
        StrategyLogEnum(String changeType, String opFlag, Function<Object, String> function) {
            this.changeType = changeType;
            this.opFlag = opFlag;
            this.function = function;
        }

        public String getChangeType() {
            return changeType;
        }

        public String getOpFlag() {
            return opFlag;
        }

        /**
         * Apply it with the argument type the constant expects, or the cast inside the lambda
         * fails.
         */
        public Function getFunction() {
            return function;
        }


    }


}
