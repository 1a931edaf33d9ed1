/*
 * Returns the personal signing link for an electronic contract on the Xk signing service, and only
 * for template sign types 2 and 3. The contract template decides whether a link is needed at all.
 * The sign flow, found by contract number, supplies an extension map, and a link fetched on an
 * earlier call is reused from that map. When no link is stored, getPersonSignUrlFromXk calls the
 * remote getSignTaskUrl service with the stored sign task id, or with the contract number if no id
 * is stored. A non-empty answer is written back to the map so later calls skip the remote request.
 * Every failure ends in a response that carries only the contract number.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ApiResult;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.HRCSESignConfigServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;

/**
 * 对接星客云电子签，任务签署链接接口功能实现
 */
public class XkObtainSignLink extends XkBaseService implements ObtainSignLink {
	private static final Log logger = LogFactory.getLog(XkObtainSignLink.class);
	/**
	 * These extension-map keys are also read by XkQuerySignTask, which declares the same task id
	 * key, so changing a value here breaks the lookup there too.
	 */
	private static final String KEY_XK_SIGN_TASK_ID = "xk_signTaskId";
	private static final String KEY_XK_PERSON_SIGN_URL = "xk_personSignUrl";
	
	@Override
	public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
		logger.info("getHandSignUrl start, contractNo={}, signReqParam.name={}, signReqParam.naturalId={}, signReqParam.candidateId={}",
				contractNo, 
				signReqParam != null ? signReqParam.getName() : null,
				signReqParam != null ? signReqParam.getNaturalId() : null,
				signReqParam != null ? signReqParam.getCandidateId() : null);

		// The response is created before the try block so that every exit yields a response for
		// this contract with no link set. That includes the early return for a missing flow and
		// the caught-exception path.
		SignRespParam signRespParam = new SignRespParam(contractNo);
		try {
			DynamicObject contTplDyo = HRCSESignConfigServiceHelper.getTplDyo(signReqParam);
			String signType = contTplDyo.getString("signtype");
			
			logger.info("getHandSignUrl contractNo={}, signType={}", contractNo, signType);

			// 不需要个人签署的类型，不传回签署链接
			if (!"2".equals(signType) && !"3".equals(signType)) {
				// Any sign type other than 2 or 3, including null, lands here, and the response
				// goes back without a link.
				logger.info("getHandSignUrl skip, signType={} does not require personal sign, contractNo={}", signType, contractNo);
			} else {
				SignFlowService signFlowService = new SignFlowService();
				DynamicObject signFlowDyn = signFlowService.queryOneByNo(contractNo);
				if (signFlowDyn == null) {
					logger.info("getHandSignUrl signFlow not found, contractNo={}", contractNo);
					// Without a flow there is no extension map to read the task id from or to
					// store the link in, so the empty response is returned early.
					return signRespParam;
				}

				Map<String, String> signFlowExtMap = signFlowService.getExtMap(signFlowDyn);
				logger.info("getHandSignUrl contractNo={}, signFlowExtMap={}", contractNo, signFlowExtMap);
				
				String signUrl = signFlowExtMap.get(KEY_XK_PERSON_SIGN_URL);
				if (!HRStringUtils.isEmpty(signUrl)) {
					logger.info("getHandSignUrl using cached signUrl, contractNo={}", contractNo);
					signRespParam.setHandSignUrl(signUrl);
				} else {
					// 如果缓存中没有，则调用对接星客云服务查询签署任务链接
					String signTaskId = signFlowExtMap.get(KEY_XK_SIGN_TASK_ID);
					logger.info("getHandSignUrl no cached url, calling xk service, contractNo={}, signTaskId={}", contractNo, signTaskId);
					
					signUrl = getPersonSignUrlFromXk(signTaskId, contractNo, signReqParam);
					if (!HRStringUtils.isEmpty(signUrl)) {
						signRespParam.setHandSignUrl(signUrl);
						// 回写到扩展缓存属性
						signFlowExtMap.put(KEY_XK_PERSON_SIGN_URL, signUrl);
						// The link is saved only when it is non-empty. A failed remote call
						// therefore leaves the map unchanged, and the next call tries the remote
						// service again.
						signFlowService.saveExtMap(contractNo, signFlowExtMap);
						logger.info("getHandSignUrl got signUrl and saved, contractNo={}, signUrl={}", contractNo, signUrl);
					} else {
						logger.info("getHandSignUrl failed to get signUrl from xk, contractNo={}", contractNo);
					}
				}
			}
		} catch (Exception e) {
			// Exceptions, such as a null template or a failing save, are logged and swallowed. The
			// caller still gets any link that was set before the failure.
			logger.error("getHandSignUrl exception, contractNo={}", contractNo, e);
		}

		logger.info("getHandSignUrl end, contractNo={}, handSignUrl={}", contractNo, signRespParam.getHandSignUrl());
		return signRespParam;
	}

	/**
	 * Returns the link, or null. The response payload has no fixed type, so the link is read in
	 * this order: as a signUrl entry when the payload is a Map, then through a public no-argument
	 * getSignUrl method, then by a fastjson round trip.
	 */
	private String getPersonSignUrlFromXk(String signTaskId, String contractNo, SignReqParam signReqParam) {
		// An empty stored task id, for example on a flow saved without one, makes the contract
		// number itself the task id that is sent.
		String taskId = HRStringUtils.isEmpty(signTaskId) ? contractNo : signTaskId;

		Map<String, Object> bizParams = new HashMap<>(4);
		bizParams.put("signTaskId", taskId);

		logger.info("getPersonSignUrlFromXk calling xk, taskId={}, bizParams={}", taskId, bizParams);
		
		ApiResult xkResult = invokeXkService("getSignTaskUrl", bizParams);
		if (isSuccess(xkResult)) {
			Object data = xkResult.getData();
			if (data != null) {
				// 尝试多种方式获取 signUrl
				String signUrl = null;
				if (data instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> dataMap = (Map<String, Object>) data;
					// A non-String value here throws ClassCastException. That exception reaches
					// the catch in getHandSignUrl, not the reflection fallback below.
					signUrl = (String) dataMap.get("signUrl");
				} else {
					// 尝试反射调用 getSignUrl 方法
					try {
						Method getSignUrl = data.getClass().getMethod("getSignUrl");
						Object urlObj = getSignUrl.invoke(data);
						signUrl = urlObj != null ? urlObj.toString() : null;
					} catch (Exception e) {
						// 如果反射失败，尝试使用 JSON 解析
						String json = JSON.toJSONString(data);
						JSONObject jsonObj = JSON.parseObject(json);
						signUrl = jsonObj != null ? jsonObj.getString("signUrl") : null;
					}
				}
				logger.info("getPersonSignUrlFromXk success, taskId={}, signUrl={}", taskId, signUrl);
				// Can still be null when the payload carried no link.
				return signUrl;
			} else {
				logger.info("getPersonSignUrlFromXk success but data is null, taskId={}", taskId);
			}
		} else {
			logger.info("getPersonSignUrlFromXk fail, taskId={}, message={}", taskId, getErrorMessage(xkResult));
		}
		return null;
	}
}
