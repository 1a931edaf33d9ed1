/*
 * Bundles the data tied to handling one message: event fields such as the KDBizEvent, trace id,
 * message id, entity number and business keys; person infos, rule-param maps and change-record
 * objects; an ApplyRecord; and two DynaScheme lists, one for assign and one for cancel. It also
 * tracks an outcome: dealStatus starts at DEAL_SUCCESS and setDealFail moves it to DEAL_FAIL,
 * while addDealResult collects messages into one newline-separated text.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.common.model.perm.PersonInfo;

/**
 * 动态权限消息处理上下文
 */
public class DynaPermConsumeContext {

    /** 处理成功 */
    public static final String DEAL_SUCCESS = "1";

    /** 处理失败 */
    public static final String DEAL_FAIL = "0";

    /**
     * Fields without an initializer, such as businessKeys, personInfos and the maps, are null
     * until their setter runs; the long fields read 0 and the booleans false. Only
     * needDealChangeRecordDyns, the two scheme lists, dealStatus and dealResult start non-null.
     */
    private List<Long> businessKeys;
    private KDBizEvent kdBizEvent;
    private String traceId;
    private long messageId;
    private Long subscriberId;
    private String eventContent;
    private String entityNumber;
    private Date dealStartTime;
    /**
     * Starts empty but can be swapped for a caller's list through its setter; the getter returns
     * whichever list is current.
     */
    private List<DynamicObject> needDealChangeRecordDyns = new ArrayList<>();
    private long chgCategory;
    private long chgevent;
    private boolean hpfsChgRecord;
    private boolean enableValidateTime;
    private List<PersonInfo> personInfos;
    /**
     * allRuleParamMap and allRuleParamDynaMap are both keyed by Long and set separately; nothing
     * here keeps them in step.
     */
    private Map<Long, DynaRuleParam> allRuleParamMap;
    private Map<Long, DynamicObject> allRuleParamDynaMap;
    private Map<String, Map<String, Object>> employeeModelConfigs;
    private String variables;
    private ApplyRecord applyRecord;
    /**
     * No setters exist for these two lists, so the same instances last for the whole context and
     * callers add schemes through the getters.
     */
    private List<DynaScheme> assignSchemeList = new ArrayList<>(10);
    private List<DynaScheme> cancelSchemeList = new ArrayList<>(10);
    /**
     * Only setDealFail writes this field, and nothing sets it back, so once a failure is recorded
     * the status stays DEAL_FAIL.
     */
    private String dealStatus = DEAL_SUCCESS;
    /**
     * Private and only appended to; getDealResult returns a new String snapshot on each call.
     */
    private StringBuilder dealResult = new StringBuilder();

    public List<Long> getBusinessKeys() {
        return businessKeys;
    }

    public void setBusinessKeys(List<Long> businessKeys) {
        this.businessKeys = businessKeys;
    }

    public KDBizEvent getKdBizEvent() {
        return kdBizEvent;
    }

    public void setKdBizEvent(KDBizEvent kdBizEvent) {
        this.kdBizEvent = kdBizEvent;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public Long getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(Long subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getEventContent() {
        return eventContent;
    }

    public void setEventContent(String eventContent) {
        this.eventContent = eventContent;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Date getDealStartTime() {
        return dealStartTime;
    }

    public void setDealStartTime(Date dealStartTime) {
        this.dealStartTime = dealStartTime;
    }

    public List<DynamicObject> getNeedDealChangeRecordDyns() {
        return needDealChangeRecordDyns;
    }

    public void setNeedDealChangeRecordDyns(List<DynamicObject> needDealChangeRecordDyns) {
        this.needDealChangeRecordDyns = needDealChangeRecordDyns;
    }

    public long getChgCategory() {
        return chgCategory;
    }

    public void setChgCategory(long chgCategory) {
        this.chgCategory = chgCategory;
    }

    public long getChgevent() {
        return chgevent;
    }

    public void setChgevent(long chgevent) {
        this.chgevent = chgevent;
    }

    public boolean isHpfsChgRecord() {
        return hpfsChgRecord;
    }

    public void setHpfsChgRecord(boolean hpfsChgRecord) {
        this.hpfsChgRecord = hpfsChgRecord;
    }

    public boolean isEnableValidateTime() {
        return enableValidateTime;
    }

    public void setEnableValidateTime(boolean enableValidateTime) {
        this.enableValidateTime = enableValidateTime;
    }

    public List<PersonInfo> getPersonInfos() {
        return personInfos;
    }

    public void setPersonInfos(List<PersonInfo> personInfos) {
        this.personInfos = personInfos;
    }

    public Map<Long, DynaRuleParam> getAllRuleParamMap() {
        return allRuleParamMap;
    }

    public void setAllRuleParamMap(Map<Long, DynaRuleParam> allRuleParamMap) {
        this.allRuleParamMap = allRuleParamMap;
    }

    public Map<Long, DynamicObject> getAllRuleParamDynaMap() {
        return allRuleParamDynaMap;
    }

    public void setAllRuleParamDynaMap(Map<Long, DynamicObject> allRuleParamDynaMap) {
        this.allRuleParamDynaMap = allRuleParamDynaMap;
    }

    public Map<String, Map<String, Object>> getEmployeeModelConfigs() {
        return employeeModelConfigs;
    }

    public void setEmployeeModelConfigs(Map<String, Map<String, Object>> employeeModelConfigs) {
        this.employeeModelConfigs = employeeModelConfigs;
    }

    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }

    public ApplyRecord getApplyRecord() {
        return applyRecord;
    }

    public void setApplyRecord(ApplyRecord applyRecord) {
        this.applyRecord = applyRecord;
    }

    public List<DynaScheme> getAssignSchemeList() {
        return assignSchemeList;
    }

    public List<DynaScheme> getCancelSchemeList() {
        return cancelSchemeList;
    }

    public String getDealStatus() {
        return dealStatus;
    }

    /**
     * 追加一条处理结果信息
     */
    public void addDealResult(String result) {
        // The newline goes between entries, not before the first. Example: addDealResult("a") then
        // setDealFail("b") gives "a\nb". An empty first entry leaves the length at 0, so a later
        // "x" yields just "x"; a null is appended as the text "null".
        if (dealResult.length() > 0) {
            dealResult.append('\n');
        }
        dealResult.append(result);
    }

    /**
     * 标记处理失败并记录失败信息
     */
    public void setDealFail(String result) {
        // Status is set before the message is appended, and the failure message joins any earlier
        // success messages in the same text.
        this.dealStatus = DEAL_FAIL;
        addDealResult(result);
    }

    public String getDealResult() {
        return dealResult.toString();
    }

}
