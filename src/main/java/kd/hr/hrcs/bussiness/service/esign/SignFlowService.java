/*
 * Creates and updates sign-flow records in hrcs_signflow, each sharing its bill number with a sign
 * file. saveSignFlow links a flow to an existing sign file, copying the file's id and signing
 * configuration. It adds one signer row for each natural person, candidate and legal entity in the
 * request. Callbacks then merge key/value data into the flow through saveExtMap and mark signers
 * as signed through the two status-update methods. Both update methods load the flow by number,
 * change its rows in memory, and write the whole object back only when something changed.
 */
package kd.hr.hrcs.bussiness.service.esign;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "电子签章签署流程服务类")
public class SignFlowService {

    private static final Log logger = LogFactory.getLog(SignFlowService.class);

    // 签署流程 - 合同关键信息Entry
    public static final String FIELD_SIGNFLOW_ENTRY = "entryentity";
    // 签署流程 - 合同关键信息Entry - 关键字
    public static final String FIELD_SIGNFLOW_ENTRY_KEY = "KEY";
    // 签署流程 - 合同关键信息Entry - 值
    public static final String FIELD_SIGNFLOW_ENTRY_VALUE = "VALUE";

    /**
     * Used only to check that a sign file exists before a flow is saved for it.
     */
    private final SignFileService signFileService = new SignFileService();

    private final HRBaseServiceHelper signFlowServiceHelper = new HRBaseServiceHelper(ESignConstants.ENTITY_NAME_SIGNFLOW);

    /**
     * Loads the header, organisation, person and key/value entry columns, so the status updates
     * and getExtMap can all work on a single query result.
     */
    private static final String QUERY_SIGNFLOW_SELECT_PROPERTIES = "id,billno,billstatus,signfile,signstatus," +
            "entryentityorg.signorg,entryentityorg.orgsignstatus,entryentityorg.orgmsg," +
            "signconfig.id," +
            "entryentity.key,entryentity.value," +
            "entryentityperson.naturalid,entryentityperson.candidateid,entryentityperson.personsignstatus,entryentityperson.personmsg";

    /**
     * 回调动作 - 保存签署流程扩展参数
     *
     * @param billNo
     * @param params
     */
    public void saveExtMap(String billNo, Map<String, String> params) {
        // Same merge as SignFileService.saveExtMap: new values override matching keys, other keys
        // stay, and an unknown bill number is ignored.
        DynamicObject dyn = queryOneByNo(billNo);
        if (dyn != null) {
            // 原有的Map
            Map<String, String> preParams = getExtMap(dyn);
            // 替换后的Map
            preParams.putAll(params);
            // 清空Entry
            DynamicObjectCollection entry = dyn.getDynamicObjectCollection(FIELD_SIGNFLOW_ENTRY);
            // Rows are rebuilt from the merged map, so their order follows HashMap iteration.
            entry.clear();
            // 添加Entry数据
            for (Map.Entry<String, String> mapEntry : preParams.entrySet()) {
                DynamicObject row = entry.addNew();
                row.set(FIELD_SIGNFLOW_ENTRY_KEY, mapEntry.getKey());
                row.set(FIELD_SIGNFLOW_ENTRY_VALUE, mapEntry.getValue());
            }
            signFlowServiceHelper.saveOne(dyn);
        }

    }

    /**
     * 个人签署后，更新个人实体中的签署状态
     */
    public void updatePerosnSignStatus(String contractNo, boolean signStatus) {
        // A false flag leaves everything untouched.
        if (signStatus) {
            boolean updateFlag = false;
            DynamicObject flowSignDyn = queryOneByNo(contractNo);
            if (flowSignDyn == null) {
                return;
            }
            for (DynamicObject person : flowSignDyn.getDynamicObjectCollection("entryentityperson")) {
                // Only rows not yet signed or rejected flip to signed. For example, person
                // statuses wait_sign, sign_rejected, signing become signed, sign_rejected, signed.
                if (!ESignConstants.SIGN_STATUS_SIGNED.equals(person.getString("personsignstatus")) && !ESignConstants.SIGN_STATUS_SIGN_REJECTED.equals(person.getString("personsignstatus"))) {
                    person.set("personsignstatus", ESignConstants.SIGN_STATUS_SIGNED);
                    updateFlag = true;
                }
            }
            // Nothing is written when every person row already had a final status.
            if (updateFlag) {
                updateOrgSignStatus(flowSignDyn);
            }
        }
    }

    /**
     * 法人、个人签署且合同状态为完成时，更新所有的签署状态
     */
    public void updateContractSignStatus(String contractNo, boolean signStatus) {
        if (signStatus) {
            boolean updateFlag = false;
            DynamicObject flowSignDyn = queryOneByNo(contractNo);
            if (flowSignDyn == null) {
                return;
            }
            // Organisation rows follow the same rule as person rows: anything not signed or
            // rejected becomes signed.
            for (DynamicObject org : flowSignDyn.getDynamicObjectCollection("entryentityorg")) {
                if (!ESignConstants.SIGN_STATUS_SIGNED.equals(org.getString("orgsignstatus")) && !ESignConstants.SIGN_STATUS_SIGN_REJECTED.equals(org.getString("orgsignstatus"))) {
                    org.set("orgsignstatus", ESignConstants.SIGN_STATUS_SIGNED);
                    updateFlag = true;
                }
            }
            for (DynamicObject person : flowSignDyn.getDynamicObjectCollection("entryentityperson")) {
                if (!ESignConstants.SIGN_STATUS_SIGNED.equals(person.getString("personsignstatus")) && !ESignConstants.SIGN_STATUS_SIGN_REJECTED.equals(person.getString("personsignstatus"))) {
                    person.set("personsignstatus", ESignConstants.SIGN_STATUS_SIGNED);
                    updateFlag = true;
                }
            }
            // The flow header status is finalised too, so a flow whose signstatus is signing ends
            // as signed, while a rejected flow stays rejected.
            if (!ESignConstants.SIGN_STATUS_SIGNED.equals(flowSignDyn.getString("signstatus")) && !ESignConstants.SIGN_STATUS_SIGN_REJECTED.equals(flowSignDyn.getString("signstatus"))) {
                flowSignDyn.set("signstatus", ESignConstants.SIGN_STATUS_SIGNED);
                updateFlag = true;
            }
            // One write covers all three kinds of change, and it happens only if at least one
            // status moved.
            if (updateFlag) {
                updateOrgSignStatus(flowSignDyn);
            }
        }
    }

    private void updateOrgSignStatus(DynamicObject flowSignDyn) {
        // Writes the whole flow object, header plus person and organisation rows, via updateOne on
        // a new helper bound to the sign-flow entity.
        HRBaseServiceHelper signFlowServiceHelper = new HRBaseServiceHelper(ESignConstants.ENTITY_NAME_SIGNFLOW);
        signFlowServiceHelper.updateOne(flowSignDyn);
    }

    /**
     * 保存签署流程
     *
     * @param signReqParam
     * @param billNo
     */
    public void saveSignFlow(SignReqParam signReqParam, String billNo) {
        // A sign file must already exist under the same number, otherwise KDBizException stops the
        // save.
        DynamicObject signFile = signFileService.queryOneByNo(billNo);
        if (signFile == null) {
            throw new KDBizException("contract No is not exists, please check.");
        }
        // An existing flow with this number is reused and updated. Only a brand-new flow gets the
        // initial wait_sign status.
        DynamicObject dyo = queryOneByNo(billNo);
        if (dyo == null) {
            dyo = signFlowServiceHelper.generateEmptyDynamicObject();
            dyo.set("signstatus", ESignConstants.SIGNFLOWSTATUS_WAIT_SIGN);
        }
        dyo.set("billno", billNo);
        dyo.set("signfile", signFile.getLong("id"));
        // The configuration is copied from the sign file, so the flow is saved with the file's
        // signconfig.
        dyo.set("signconfig", signFile.get("signconfig"));
        dyo.set("econttmp", signReqParam.getTemplateId());

        // 个人待签署实体
        DynamicObjectCollection doc = dyo.getDynamicObjectCollection("entryentityperson");
        // 自然人
        if (signReqParam.getNaturalId() != null) {
            // The natural person and the candidate each get their own row, so a request carrying
            // both ids produces two person rows.
            DynamicObject signPerosnRow = doc.addNew();
            signPerosnRow.set("naturalid", signReqParam.getNaturalId());
        }
        // 候选人
        if (signReqParam.getCandidateId() != null) {
            DynamicObject signPerosnRow = doc.addNew();
            signPerosnRow.set("candidateid", signReqParam.getCandidateId());
        }
        // 企业待签署实体
        if (signReqParam.getLawEntityId() != null) {
            // At most one organisation row is added per call, for the request's legal entity.
            DynamicObjectCollection docOrg = dyo.getDynamicObjectCollection("entryentityorg");
            DynamicObject signOrgRow = docOrg.addNew();
            signOrgRow.set("signorg", signReqParam.getLawEntityId());
        }
        signFlowServiceHelper.saveOne(dyo);
    }

    /**
     * 根据单据id 返回单据信息
     *
     * @param pkId
     * @return
     */
    public DynamicObject queryOneById(Object pkId) {
        return signFlowServiceHelper.queryOne(QUERY_SIGNFLOW_SELECT_PROPERTIES, pkId);
    }

    /**
     * 根据合同编号 返回合同信息
     *
     * @param billNo
     * @return
     */
    public DynamicObject queryOneByNo(String billNo) {
        QFilter filter = new QFilter(ESignConstants.ENTITY_PROPERTY_BILLNO, QCP.equals, billNo);
        return signFlowServiceHelper.queryOne(QUERY_SIGNFLOW_SELECT_PROPERTIES, filter);
    }

    /**
     * 根据合同编号查询签署任务id
     * @param contractNos
     * @return
     */
    public List<String> querySignTaskIdsByNo(List<String> contractNos) {
        // Flows are matched by bill number in a single IN query.
        QFilter filter = new QFilter(ESignConstants.ENTITY_PROPERTY_BILLNO, QCP.in, contractNos);
        DynamicObject[] signFlowDys = signFlowServiceHelper.query("entryentity.key,entryentity.value",
            new QFilter[] {filter});
        List<String> signTaskIds = Lists.newArrayListWithCapacity(signFlowDys.length);
        for (DynamicObject signFlowDy : signFlowDys) {
            DynamicObjectCollection entry = signFlowDy.getDynamicObjectCollection(FIELD_SIGNFLOW_ENTRY);
            // Takes only the first row keyed signTaskId in each flow. Flows without one add
            // nothing, so the list can be shorter than contractNos and follows query order, not
            // input order.
            entry.stream().filter(row -> HRStringUtils.equals(row.getString("KEY"), "signTaskId")).map(row -> row.getString("VALUE")).findFirst().ifPresent(signTaskIds::add);
        }
        return signTaskIds;
    }

    public Object save(DynamicObject dyn){
        return signFlowServiceHelper.saveOne(dyn);
    }

    /**
     * 回调动作-获取签署流程扩展参数
     * @param signFlow
     * @return
     */
    public Map<String, String> getExtMap(DynamicObject signFlow) {
        Map<String, String> resultMap = new HashMap<>(16);
        // Returns an empty map for null or for an object of another entity. If rows repeat a key,
        // the last row wins.
        if (signFlow == null
                || !ESignConstants.ENTITY_NAME_SIGNFLOW.equalsIgnoreCase(signFlow.getDataEntityType().getName())) {
            return resultMap;
        }
        DynamicObjectCollection entry = signFlow.getDynamicObjectCollection(FIELD_SIGNFLOW_ENTRY);
        for (DynamicObject row : entry) {
            resultMap.put(row.getString(FIELD_SIGNFLOW_ENTRY_KEY), row.getString(FIELD_SIGNFLOW_ENTRY_VALUE));
        }
        return resultMap;
    }

}
