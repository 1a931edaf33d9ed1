/*
 * Connects HR activity instances with the workflow engine. notify creates an activity instance for
 * a workflow node. The reject, consent and terminate entry points all go through
 * completeWorkFlowTask, which reads the workflow task id stored on the activity instance and
 * completes that task with a fixed decision option. invokePlugin finds the scheme entry for an
 * activity by scheme number and version and runs its configured plugin services over a business
 * object, passing each plugin's result on to the next. generateMappingDynaminObject reads the same
 * scheme's field-mapping rows and fills a target object, either from the main business record or
 * from records bound to other activity instances of the bill, using setFieldValue for each field.
 * All members are static and no state is kept between calls.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRISVUtils;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public class ActivityWorkflowServiceHelper {

    private static final Log log = LogFactory.getLog(ActivityWorkflowServiceHelper.class);
    /**
     * 创建人工活动 触发人工活动
     * @param nodeId  节点id
     * @param bizBillId 业务数据id
     * @param bizEntityNumber 业务实体编码
     * @param bizBillNumber 业务单据编号
     * @param creatorId 当前操作人员
     * @param activityId 活动id
     * @param schemeVer 方案版本
     * @param schemeNum 方案编码
     * @param bindBizKey 绑定的业务字段key
     * @param bindLayoutId  业务数据所属布局id
     * @param approverList 审批人员
     * @param wfProDefId 工作流流程定义id
     * @param wfCurTaskId 工作流当前任务id
     * @param wfProInsId 工作流流程实例id
     * @return 生成活动实例的操作结果
     */
    public static OperationResult notify(String nodeId , String bizBillId ,
                                         String bizEntityNumber , String bizBillNumber ,
                                         Long creatorId , Long activityId ,
                                         String schemeVer , String schemeNum ,
                                         String bindBizKey , String bindLayoutId,
                                         List<Long> approverList,Long wfProDefId ,
                                         Long wfCurTaskId ,Long wfProInsId  ) {

        // The arguments are passed in a different order from this method's own parameters:
        // bizBillId comes before bizBillNumber and bizEntityNumber, and wfProInsId comes before
        // wfCurTaskId. Two empty strings fill the slots after bizEntityNumber. approverList is
        // turned into a Long array, so a null list throws before any instance is generated.
        log.info("ActivityWorkflowServiceHelper : generateActivityTask begin");
        // 自动生成活动实例
        OperationResult generate = ActivityInsServiceHelper.generateActivityTask( nodeId,
                creatorId,  bizBillId,  bizBillNumber,  bizEntityNumber,
                "",  "",  bindBizKey,  bindLayoutId,  wfProDefId,
                wfProInsId,wfCurTaskId,
                schemeNum,  schemeVer,   activityId, approverList.toArray(new Long[approverList.size()]));
        log.info("ActivityWorkflowServiceHelper : generateActivityTask end");
        return generate ;
    }
    /**
     * 驳回
     * @param actInsId 活动实例id
     * @param userId 用户主键id
     * @param auditMessage 说明
     */
    public static void rejectWorkFlowTask(Long actInsId ,Long userId,String auditMessage){
        // 获取审批动作
        String decOptionNumber = "reject" ;
        // The three public decision methods differ only in the option number they pass; userId and
        // auditMessage reach completeWorkFlowTask unchanged.
        completeWorkFlowTask( actInsId ,userId,decOptionNumber,auditMessage);
    }

    /**
     * 同意
     * @param actInsId 活动实例id
     * @param userId 用户主键id
     * @param auditMessage 说明
     */
    public static void consentWorkFlowTask(Long actInsId ,Long userId,String auditMessage){
        // 获取审批动作
        String decOptionNumber = "consent" ;
        completeWorkFlowTask( actInsId ,userId,decOptionNumber,auditMessage);
    }

    /**
     * 终止
     * @param actInsId 活动实例id
     * @param userId 用户主键id
     * @param auditMessage 说明
     */
    public static void terminateWorkFlowTask(Long actInsId ,Long userId,String auditMessage){
        // 获取审批动作
        String decOptionNumber = "terminal" ;
        completeWorkFlowTask( actInsId ,userId,decOptionNumber,auditMessage);
    }

    /**
     * 任务完成
     *
     * @param actInsId        活动实例id
     * @param userId          用户主键id
     * @param decOptionNumber 审批动作
     * @param auditMessage    完成描述
     */
    private static void completeWorkFlowTask(Long actInsId, Long userId, String decOptionNumber, String auditMessage) {
        // A null or zero userId falls back to the user of the current request, so callers may pass
        // 0L to mean the logged-in user.
        if (userId == null || userId.compareTo(0L) == 0) {
            userId = RequestContext.get().getCurrUserId();
        }
        // Only the wfcurtaskid field of the instance is loaded. When no instance matches actInsId,
        // the method returns without touching the workflow.
        DynamicObject actInsInfo = ActivityInsServiceHelper.getActivityInsById("wfcurtaskid", actInsId);
        if (null != actInsInfo) {
            Long taskId = actInsInfo.getLong("wfcurtaskid");
            try {
                // A task id that findTaskById does not resolve is skipped without error, so
                // completeTask is called only for a task the engine still returns.
                TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
                log.info("ActivityWorkflowServiceHelper : find taskInfo ? {} ,actInsId is {},taskId is {}",taskInfo,actInsId,taskId);
                if (taskInfo != null) {
                    WorkflowServiceHelper.completeTask(taskId, userId, decOptionNumber, auditMessage);
                }
            } catch (KDException ex) {
                // A KDException from the lookup or from completion is logged with both ids and
                // rethrown, so the caller still sees it; other exception types pass through
                // without being logged.
                log.info(String.format("ActivityWorkflowServiceHelper : taskId : %d actInsId: %d",taskId,actInsId),ex);
                throw ex;
            }
        }
    }


    /**
     * 根据不同的时机,调对应的api
     * @param bizBillId  业务数据id
     * @param activityId 活动id
     * @param schemeVer   方案版本(与业务数据所属方案版本保持一致)
     * @param schemeNum 方案编号(与业务数据所属方案编号保持一致)
     * @param pluginTime 执行的时机 0是保存之前
     * @param afterSetValue 业务数据动态对象
     * @return  插件处理后的动态对象
     */
    public static DynamicObject invokePlugin(String bizBillId , Long activityId ,
                                             String schemeVer , String schemeNum,
                                             String pluginTime ,DynamicObject afterSetValue )   {
        // Each entry's plugin rows are read below from its pluginentry collection, using
        // plugintype, bizapp, service and method.
        String mainBizObjFiled = "bizobj,actschemeentry.tasktheme," +
                "actschemeentry.activity," +
                "actschemeentry.actbizobj," +
                "actschemeentry.plugintype," +
                "actschemeentry.bizapp," +
                "actschemeentry.service," +
                "actschemeentry.method" ;
        // A scheme must exist for schemeNum and schemeVer. Its entries are scanned for every one
        // whose activity id equals activityId, with the Long unboxed so the ids are compared by
        // value.
        DynamicObject actScheme = ActivitySchemeServiceHelper.getByNumberAndVersion(mainBizObjFiled,schemeNum,schemeVer);
        DynamicObjectCollection dynamicObjectCollection = actScheme.getDynamicObjectCollection("actschemeentry");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DynamicObject activity = dynamicObject.getDynamicObject("activity");
            if ( activity.getLong("id") == activityId ){
                // 获取插件配置信息
                DynamicObjectCollection pluginColl = dynamicObject.getDynamicObjectCollection("pluginentry");
                for (DynamicObject plugin : pluginColl) {
                    String pluginType = plugin.getString("plugintype");
                    // The bizapp reference must be set on every plugin row, even rows that are
                    // skipped below, because its number and cloud number are read before the type
                    // check.
                    String bizApp = plugin.getDynamicObject("bizapp").getString("number") ;
                    String bizCloud = plugin.getDynamicObject("bizapp").getString("bizcloud.number") ;
                    String service = plugin.getString("service") ;
                    String method = plugin.getString("method") ;
                    // A type "0" plugin runs only when pluginTime is "0", and a type "1" plugin
                    // only when pluginTime is "1"; other pairings are skipped. Each result
                    // replaces afterSetValue, so plugins chain in row order. For example, with two
                    // type-0 rows and pluginTime "0", the second plugin receives the first one's
                    // output.
                    if ( "0".equals(pluginType) && "0".equals(pluginTime)){
                        // 1.前置插件,在更新之前
                        DynamicObject resultDynamicObject = invokePlugin(bizCloud.toLowerCase(Locale.ROOT), bizApp, service, method, afterSetValue);
                        // 返回的动态对象的值
                        afterSetValue = resultDynamicObject  ;
                    }else if ("1".equals(pluginType) && "1".equals(pluginTime)){
                        // 2.插件类型与执行时机均为1
                        DynamicObject resultDynamicObject = invokePlugin(bizCloud.toLowerCase(Locale.ROOT), bizApp, service, method, afterSetValue);
                        // 返回的动态对象的值
                        afterSetValue = resultDynamicObject  ;
                    }
                }
            }
        }

        // When no entry or plugin matches, the caller's object is returned unchanged.
        return afterSetValue;
    }


    /**
     * 调取插件服务
     * @param bizCloud 服务所属业务云
     * @param bizApp 服务所属业务应用
     * @param service 调取的服务标识
     * @param method 调取的方法名称
     * @param actBizObjDy 传入插件的业务数据动态对象
     * @return 插件返回的动态对象,调用失败时抛出异常
     */
    public static DynamicObject invokePlugin( String bizCloud ,String bizApp, String service , String method,DynamicObject actBizObjDy)  {

        try {
            // The plugin receives a single argument: a map holding the business object under the
            // key "businessObject".
            HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
            paramMap.put("businessObject", actBizObjDy);

            DynamicObject resultDynamicObject = null ;
            // 判断应用是否属于金蝶ISV
            boolean isKingdeeIsv = HRISVUtils.isKingdeeIsv(bizApp);
            // Apps for which HRISVUtils.isKingdeeIsv is false are called through invokeService,
            // and the rest through invokeBizService. Both results are cast to DynamicObject, so a
            // plugin returning any other type ends in the catch below.
            if (!isKingdeeIsv) {
                log.info("ActivityWorkflowServiceHelper--invokePlugin-2k,bizApp:{}",bizApp);
                resultDynamicObject = (DynamicObject) HRMServiceHelper.invokeService(bizCloud,bizApp, service, method, new Object[]{paramMap});
            } else {
                resultDynamicObject = (DynamicObject) HRMServiceHelper.invokeBizService(bizCloud,bizApp, service, method, new Object[]{paramMap});
            }
            return resultDynamicObject;
        } catch (Exception exception) {
            // Every exception, including a failed cast, is logged and rethrown, so callers see
            // the failure instead of a null result.
            log.error(exception);
            throw new IllegalStateException(exception);
        }
    }

    /**
     * 根据配置的字段映射关系,将value填充完整
     *
     * @param activityId 活动id
     * @param schemeVer  方案版本
     * @param schemeNum  方案编号
     * @param bizBillId  业务数据id
     * @param afterDy    更新之前的业务实体对象
     * @return 填充后的业务实体对象
     */
    public static DynamicObject generateMappingDynaminObject(Long activityId, String schemeVer, String schemeNum,
                                                             String bizBillId, DynamicObject afterDy) {
        // result starts as the caller's object. It is replaced by an empty object of the
        // activity's business entity only when afterDy is null and a matching activity entry
        // exists.
        DynamicObject result = afterDy;
        String actBizObjNum = "";
        String mainBizObjFiled = "bizobj,actschemeentry.tasktheme," +
                "actschemeentry.activity," +
                "actschemeentry.subentryentity," +
                "actschemeentry.actbizobj," +
                "actschemeentry.plugin," +
                "actschemeentry.plugintype," +
                "actschemeentry.sourcefield," +
                "actschemeentry.targetfieldnumber," +
                "actschemeentry.fieldactivityid";
        DynamicObject actScheme = ActivitySchemeServiceHelper.getByNumberAndVersion(mainBizObjFiled, schemeNum, schemeVer);
        // 获取主业务实体
        DynamicObject mainBizObj = actScheme.getDynamicObject("bizobj");
        // One pass over the scheme entries does two things: it records each activity's business
        // object number in actBizObjMap and picks the mapping rows of the current activity.
        DynamicObjectCollection dynamicObjectCollection = actScheme.getDynamicObjectCollection("actschemeentry");
        // 当前活动对应的字段映射关系
        DynamicObjectCollection fieldMappingEntry = new DynamicObjectCollection();
        // 用于放置多个活动--活动映射
        HashMap<Long, String> actBizObjMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DynamicObject activity = dynamicObject.getDynamicObject("activity");
            // An entry without an activity ends the whole method with result unfilled, even if a
            // later entry would match.
            if ( activity == null ) {
                return result ;
            }
            DynamicObjectCollection actinfoColl = dynamicObject.getDynamicObjectCollection("actinfo");
            for (DynamicObject actinfo : actinfoColl) {
                // actBizObjNum is not reset per entry. With several actinfo rows the last number
                // wins, and an entry with no actinfo rows is mapped to the previous entry's
                // number.
                actBizObjNum = actinfo.getDynamicObject("actbizobj").getString("number") ;

                // If no entry matches activityId, fieldMappingEntry stays empty and the fill loop
                // below does nothing.
                if (activity.getLong("id") == activityId) {
                    String targetFieldNum = actBizObjNum ;
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(targetFieldNum);
                    if (afterDy == null) {
                        result = hrBaseServiceHelper.generateEmptyDynamicObject();
                    }
                    fieldMappingEntry = dynamicObject.getDynamicObjectCollection("subentryentity");
                }
            }
            actBizObjMap.put(activity.getLong("id"), actBizObjNum);
        }

        // 获取当前业务对应的所有的活动
        DynamicObject[] activityInsByBizId = ActivityInsServiceHelper.getActivityInsByBizId("", bizBillId);

        // 缓存某些查询过的实体
        HashMap<String, DynamicObject> entityCache = Maps.newHashMapWithExpectedSize(16);

        // 填充对应的value值
        for (DynamicObject fieldDy : fieldMappingEntry) {
            String sourceField = fieldDy.getString("sourcefield");
            String targetField = fieldDy.getString("targetfieldnumber");
            String fieldActivityId = fieldDy.getString("fieldactivityid");

            // 当sourceField是主业务实体时
            if ( HRStringUtils.isEmpty(fieldActivityId) && mainBizObj != null ) {
                String mainNumber = mainBizObj.getString("number");
                HRBaseServiceHelper mainServiceHelp = new HRBaseServiceHelper(mainNumber);

                // 获取缓存的
                DynamicObject cachEntityObject = entityCache.get("mainEntity");
                if ( cachEntityObject == null ){
                    cachEntityObject = mainServiceHelp.loadSingle(bizBillId);
                    entityCache.put("mainEntity", cachEntityObject);
                }

                // The entity number prefix is removed from the source path, e.g. main number "m"
                // and source "m.name" give "name".
                if (sourceField.startsWith(mainNumber)) {
                    sourceField = sourceField.replaceFirst(mainNumber + ".", "");
                }
                setFieldValue(targetField, result, sourceField, cachEntityObject);
                continue;
            }
            // 遍历所有的活动
            for (DynamicObject activityIns : activityInsByBizId) {
                Long insActivityId = activityIns.getDynamicObject("activity").getLong("id");

                // 不是同一个活动,不处理
                if (!Long.valueOf(fieldActivityId).equals(insActivityId)) {
                    continue;
                }
                String sourceFieldNum = actBizObjMap.get(insActivityId);
                // 去掉源字段上的实体编码前缀
                if (sourceField.startsWith(sourceFieldNum)) {
                    sourceField = sourceField.replaceFirst(sourceFieldNum + ".", "");
                }
                // 是同一个活动Id,获取活动绑定的业务数据id
                Long bindbizbillid = activityIns.getLong("bindbizbillid");

                // A bound id of 0 clears the target field and returns at once, so the remaining
                // mapping rows are not applied.
                if (bindbizbillid == 0){ // 当业务数据为0时 ,将目标字段置空
                    setFieldValue(targetField, result, sourceField, null);
                    // 提前返回,后续映射不再处理
                    return result ;
                }

                // 获取缓存的实体
                DynamicObject cachEntityObject = entityCache.get(fieldActivityId);

                // The record bound to the activity is loaded from the entity recorded for that
                // activity in actBizObjMap.
                if ( cachEntityObject == null ){
                    // 获取活动对应的业务应用实体
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(sourceFieldNum);
                    // 加载活动绑定的业务数据
                    cachEntityObject = hrBaseServiceHelper.loadSingle(bindbizbillid);
                    entityCache.put(fieldActivityId, cachEntityObject);
                }

                setFieldValue(targetField, result, sourceField, cachEntityObject);

            }

        }
        return result;
    }

    /**
     * 设置指定对象，指定字段
     *
     * @param targetField 目标对象，指定字段
     * @param result 目标对象
     * @param sourceField 源字段
     * @param cachEntityObject 缓存的实体对象
     */
    private static void setFieldValue(String targetField, DynamicObject result, String sourceField, DynamicObject cachEntityObject) {
        // The depth of the target path is its number of dot-separated parts, e.g. "name" is 1 and
        // "entry.name" is 2. Paths of three or more parts are left untouched.
        int fieldLevel = targetField.split("\\.").length;
        if ( fieldLevel == 1 ) {
            if (cachEntityObject == null) {
                result.set(targetField, null);
            } else {
                Object value = cachEntityObject.get(sourceField);
                // Rows from a collection have their primary key cleared and are then cloned and
                // appended to the collection already on the target. Clearing the key also changes
                // the row in the cached source object, and existing target rows are kept.
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection collection = (DynamicObjectCollection) result.get(targetField);

                    ((DynamicObjectCollection) value).forEach(it -> {
                        if (Objects.nonNull(it.getDataEntityType().getPrimaryKey())){
                            it.set(it.getDataEntityType().getPrimaryKey().getName(), null);
                        }
                        DynamicObject instance = (DynamicObject) new CloneUtils(false, true).clone(it);
                        collection.add(instance);
                    });

                    result.set(targetField, collection);
                } else {
                    result.set(targetField, value);
                }
            }
        } else if (fieldLevel == 2) {
            // At depth 2 the whole source value is written to the first segment, e.g. "entry.name"
            // sets field "entry" to the value of sourceField. The part after the dot is not used.
            String fieldName = targetField.substring(0, targetField.indexOf("."));

            if (cachEntityObject == null) {
                result.set(fieldName, null);
            } else {
                result.set(fieldName, cachEntityObject.get(sourceField));
            }
        }
    }
}
