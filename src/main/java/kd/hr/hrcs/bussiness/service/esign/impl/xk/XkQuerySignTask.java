/*
 * Answers whether a person, or a whole contract, has finished signing on the Xk service. The
 * stored sign flow is checked first, and the remote querySignStatus service is called only when
 * the local record does not already show completion. Both methods load the flow by contract
 * number, and a missing flow gives false with no remote call. The remote query sends the
 * xk_signTaskId from the flow's extension map, or the contract number when that id is empty.
 * Remote errors and exceptions are logged and turned into false, so false means either not
 * finished or unknown.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ApiResult;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;

/**
 * 对接星客云电子签，查询签署任务状态接口功能实现
 */
public class XkQuerySignTask extends XkBaseService implements QuerySignTask {
	private static final Log logger = LogFactory.getLog(XkQuerySignTask.class);
	/**
	 * A single instance is shared by both methods for flow lookup and extension-map reads.
	 */
	private final SignFlowService signFlowService = new SignFlowService();
	private static final String KEY_XK_SIGN_TASK_ID = "xk_signTaskId";

	/**
	 * Checks one person's status. A person is matched by naturalId when it is set and non-zero,
	 * otherwise by candidateId. When neither is set, no row matches and the method goes straight
	 * to the remote query. Locally, both signed and sign_rejected count as finished, so true means
	 * the person has acted, not that they agreed.
	 */
	@Override
	public boolean signStatus(SignReqParam signReqParam, String contractNo) {
		logger.info("signStatus start, contractNo={}, naturalId={}, candidateId={}", 
				contractNo, signReqParam.getNaturalId(), signReqParam.getCandidateId());

		DynamicObject flowSignDyn = signFlowService.queryOneByNo(contractNo);
		if (flowSignDyn == null) {
			logger.info("signStatus: signFlow not found, contractNo={}", contractNo);
			return false;
		}

		// 先从数据库查询个人签署记录
		DynamicObjectCollection personDynColl = flowSignDyn.getDynamicObjectCollection("entryentityperson");
		logger.info("signStatus: contractNo={}, personCount={}", contractNo, personDynColl.size());
		
		for (DynamicObject person : personDynColl) {
			// naturalId takes precedence: once it is non-zero, candidateId is never compared, even
			// if no row matches the naturalId.
			if ((signReqParam.getNaturalId() != null) && (signReqParam.getNaturalId() != 0)) {
				if (signReqParam.getNaturalId() == person.getLong("naturalid.id")) {
					// 数据库查询签署状态
					String personSignStatus = person.getString("personsignstatus");
					logger.info("signStatus: matched by naturalId={}, personsignstatus={}", signReqParam.getNaturalId(), personSignStatus);
					if ("signed".equals(personSignStatus) || "sign_rejected".equals(personSignStatus)) {
						logger.info("signStatus: local status completed, return true, contractNo={}", contractNo);
						return true;
					}
				}
			} else if ((signReqParam.getCandidateId() != null) && (signReqParam.getCandidateId() != 0)) {
				if (signReqParam.getCandidateId() == person.getLong("candidateid.id")) {
					// 数据库查询签署状态
					String personSignStatus = person.getString("personsignstatus");
					logger.info("signStatus: matched by candidateId={}, personsignstatus={}", signReqParam.getCandidateId(), personSignStatus);
					if ("signed".equals(personSignStatus) || "sign_rejected".equals(personSignStatus)) {
						logger.info("signStatus: local status completed, return true, contractNo={}", contractNo);
						return true;
					}
				}
			}
		}
		
		// 如果本地数据库未找到完成状态，再调用对接星客云服务进行远程查询
		try {
			Map<String, String> signFlowExtMap = signFlowService.getExtMap(flowSignDyn);
			String signTaskId = signFlowExtMap.get(KEY_XK_SIGN_TASK_ID);
			
			if (HRStringUtils.isEmpty(signTaskId)) {
				signTaskId = contractNo;
				logger.info("signStatus: xk_signTaskId not found, using contractNo as fallback, contractNo={}", contractNo);
			}
			
			Map<String, Object> bizParams = new HashMap<>(4);
			bizParams.put("signTaskId", signTaskId);
			
			// An actorId found in the request's extension parameters is sent along with the task
			// id. Without one, only the task id is sent, and the person actor is the one checked.
			if (signReqParam.getExtParam() != null && signReqParam.getExtParam().get("actorId") != null) {
				bizParams.put("actorId", signReqParam.getExtParam().get("actorId"));
			}
			Object queriedActorId = bizParams.getOrDefault("actorId", "person");

			logger.info("signStatus: calling xk querySignStatus, contractNo={}, signTaskId={}", contractNo, signTaskId);
			
			ApiResult xkResult = invokeXkService("querySignStatus", bizParams);
			if (isSuccess(xkResult)) {
				Map<String, Object> data = getData(xkResult);
				if (data != null) {
					// Unchecked cast: the payload's actors entry is read as a list of maps. Any
					// other shape throws, and the catch below turns that into false.
					List<Map<String, Object>> actors = (List<Map<String, Object>>) data.get("actors");
					if (actors != null && !actors.isEmpty()) {
						for (Map<String, Object> actor : actors) {
							String actorSignStatus = (String) actor.get("signStatus");
							logger.info("signStatus: actor={}, signStatus={}", actor.get("actorId"), actorSignStatus);
							// 签署状态为 signed 表示已签署,rejected 表示已拒签
							if (queriedActorId.equals(actor.get("actorId"))
									&& ("signed".equals(actorSignStatus) || "rejected".equals(actorSignStatus))) {
								logger.info("signStatus: remote status completed, return true, contractNo={}", contractNo);
								return true;
							}
						}
					}
				}
				logger.info("signStatus: remote query success but no completed actor found, contractNo={}", contractNo);
			} else {
				logger.info("signStatus: xk querySignStatus fail, contractNo={}, message={}", contractNo, getErrorMessage(xkResult));
			}
		} catch (Exception e) {
			logger.error("signStatus: exception during remote query, contractNo={}", contractNo, e);
		}

		logger.info("signStatus: return false, contractNo={}", contractNo);
		return false;
	}
	
	/**
	 * Checks the whole contract. Locally, only a signstatus of signed counts as finished;
	 * otherwise the remote task must report task_finished. Unlike signStatus, no actorId is sent,
	 * and a rejection does not count as finished.
	 */
	@Override
	public boolean contractSignStatus(SignReqParam signReqParam, String contractNo) {
		logger.info("contractSignStatus start, contractNo={}", contractNo);

		DynamicObject flowSignDyn = signFlowService.queryOneByNo(contractNo);
		if (flowSignDyn == null) {
			logger.info("contractSignStatus: signFlow not found, contractNo={}", contractNo);
			return false;
		}
		
		String signStatus = flowSignDyn.getString("signstatus");
		logger.info("contractSignStatus: contractNo={}, signstatus={}", contractNo, signStatus);

		// 先从数据库查询合同签署状态是否已完成
		if ("signed".equals(signStatus)) {
			logger.info("contractSignStatus: local status completed, return true, contractNo={}", contractNo);
			return true;
		}
		
		// 如果本地数据库未找到完成状态，再调用对接星客云服务进行远程查询
		try {
			Map<String, String> signFlowExtMap = signFlowService.getExtMap(flowSignDyn);
			String signTaskId = signFlowExtMap.get(KEY_XK_SIGN_TASK_ID);
			
			if (HRStringUtils.isEmpty(signTaskId)) {
				signTaskId = contractNo;
				logger.info("contractSignStatus: xk_signTaskId not found, using contractNo as fallback, contractNo={}", contractNo);
			}
			
			Map<String, Object> bizParams = new HashMap<>(4);
			bizParams.put("signTaskId", signTaskId);
			
			logger.info("contractSignStatus: calling xk querySignStatus, contractNo={}, signTaskId={}", contractNo, signTaskId);
			
			ApiResult xkResult = invokeXkService("querySignStatus", bizParams);
			if (isSuccess(xkResult)) {
				Map<String, Object> data = getData(xkResult);
				if (data != null) {
					// A missing signTaskStatus, or any value other than task_finished, leaves the
					// result false. A non-String value throws ClassCastException, which also ends
					// in false through the catch.
					String signTaskStatus = (String) data.get("signTaskStatus");
					logger.info("contractSignStatus: signTaskStatus={}, contractNo={}", signTaskStatus, contractNo);
					if ("task_finished".equals(signTaskStatus)) {
						logger.info("contractSignStatus: remote task finished, return true, contractNo={}", contractNo);
						return true;
					}
				}
				logger.info("contractSignStatus: remote query success but task not finished, contractNo={}", contractNo);
			} else {
				logger.info("contractSignStatus: xk querySignStatus fail, contractNo={}, message={}", contractNo, getErrorMessage(xkResult));
			}
		} catch (Exception e) {
			logger.error("contractSignStatus: exception during remote query, contractNo={}", contractNo, e);
		}
		
		logger.info("contractSignStatus: return false, contractNo={}", contractNo);
		return false;
	}
}
