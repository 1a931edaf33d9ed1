/*
 * Resolves e-signature integration app configurations for a service provider and legal entity, and
 * turns a configuration record into an ESignAppInfo. The main lookups first try the entity's own
 * configuration through getAppCfgDyn. If there is none, they read the active authorisation from
 * HRCSESignCOAuthServiceHelper and use either the authorised app's owning entity or the
 * authorisation's third company id. With neither, they throw a business exception naming the
 * entity and provider. The remaining static methods are single-purpose queries that map an app
 * number, app id, config id or provider id to corporate ids, corporate numbers or app numbers.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignAppCfgEditPage;
import kd.sdk.annotation.SdkService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 电子签印 电子签服务商应用配置工具类
 */
@SdkService(name = "电子签应用配置工具类")
public class HRCSESignAppCfgServiceHelper implements ESignAppCfgEditPage {

	/**
	 * Shared by all the static lookups, which log their request parameters on entry and again when
	 * a lookup comes back empty.
	 */
	private static final Log LOGGER = LogFactory.getLog(HRCSESignAppCfgServiceHelper.class);

	/**
	 * 根据企业id（法人主体id）获取接入方企业id（只限于已授权企业）
	 *
	 * @param spId        电子签服务商id
	 * @param corporateId 法人主体id
	 * @return java.lang.String
	 */
	public static String getOwnerOpenCorpId(Long spId, Long corporateId) {
		LOGGER.info("getOwnerOpenCorpId reqParams:spId={}  corporateId={}", spId, corporateId);
		// 先获取当前主体对应的应用配置信息取得第三方企业ID
		DynamicObject appCfgDyn = getAppCfgDyn(spId, corporateId);
		// With no own configuration, the entity may still be covered by an active authorisation on
		// another entity's app. In that case the third company id stored on the authorisation is
		// returned instead of a config's thirdcorpid.
		if (ObjectUtils.isEmpty(appCfgDyn)) {
			LOGGER.warn("getTargetAppCfgDyn未查询到相关电子签章应用配置信息。reqParams: spId={} corporateId={}", spId, corporateId);
			// 查询授权信息是否有相关记录
			DynamicObject coAuthDyn = HRCSESignCOAuthServiceHelper.getCOAuthDyn(spId, corporateId);
			if (ObjectUtils.isEmpty(coAuthDyn)) {
				LOGGER.warn("getTargetAppCfgDyn未查询到相关已授权企业信息。reqParams: spId={} corporateId={}", spId, corporateId);
				// Neither an own configuration nor an active authorisation exists, so the call
				// fails. The message gets the entity name as %1$s and the provider name as %2$s.
				throw new KDBizException(String.format(ResManager.loadKDString(
						"企业未授权：“%1$s”在“%2$s”下未完成企业信息注册及应用授权，无法进行电子合同签署，请联系系统管理员处理。",
						HrcsBusinessRes.ESignAppCfgUtil_1.resId(), "hrmp-hrcs-business"),
						HRCSESignSPMgrServiceHelper.getCorpName(corporateId),
						HRCSESignSPMgrServiceHelper.getSpName(spId)));
			}
			return coAuthDyn.getString("thirdcompanyid");
		}
		// An own configuration always wins: its thirdcorpid is returned and the authorisation
		// table is never read.
		return appCfgDyn.getString("thirdcorpid");
	}

	/**
	 * 获取当前租户下启用的电子签服务商的应用配置信息
	 *
	 * @param corporateId 法人主体id
	 * @return kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo
	 */
	public static ESignAppInfo getOnlineAppInfoByCorpId(Long corporateId) {
		// This throws when no provider is online, so the id read on the next line never comes from
		// a missing record.
		DynamicObject onlineESignSP = HRCSESignSPMgrServiceHelper.getOnlineESignSPThrowNonExist();
		return obtainESignSPAppInfo(onlineESignSP.getLong("id"), corporateId);
	}

	/**
	 * 根据应用配置id获取应用配置信息
	 *
	 * @param configId 应用配置id
	 * @return kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo
	 */
	public static ESignAppInfo getESignAppInfo(Object configId) {
		DynamicObject appCfgDyn = HRCSESignDBServiceServiceHelper.eSignAppCfgService.loadSingle(configId);
		// Provider and entity ids are passed blank so getESignAppInfo fills them from the loaded
		// record. A missing record raises the not-configured exception there.
		return getESignAppInfo("", "", String.valueOf(configId), appCfgDyn);
	}

	/**
	 * 获取目标企业绑定的电子签服务商的应用配置信息
	 *
	 * @param spId        电子签服务商id
	 * @param corporateId 法人主体id
	 * @return kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo
	 */
	public static ESignAppInfo obtainESignSPAppInfo(Long spId, Long corporateId) {
		// 先获取当前主体对应的应用配置信息
		DynamicObject appCfgDyn = getTargetAppCfgDyn(spId, corporateId);
		// The config id is passed blank and filled from the record. The provider and entity ids
		// passed in are kept, even when the record belongs to an authorising entity found by
		// getTargetAppCfgDyn.
		return getESignAppInfo(String.valueOf(spId), String.valueOf(corporateId), "", appCfgDyn);
	}

	/**
	 * 根据服务商id和法人主体id获取应用配置信息
	 *
	 * @param spId        电子签服务商id
	 * @param corporateId 法人主体id
	 * @return kd.bos.dataentity.entity.DynamicObject
	 */
	private static DynamicObject getAppCfgDyn(Long spId, Long corporateId) {
		LOGGER.warn("obtainESignSPAppInfo reqParams: spId={} corporateId={}", spId, corporateId);
		// The two filters are combined, so a record must match both provider and entity. Callers
		// test the result with ObjectUtils.isEmpty to detect that there is no own configuration.
		QFilter spIdQFilter = new QFilter("esignsp", "=", spId);
		QFilter corporateIdQFilter = new QFilter("corporate", "=", corporateId);
		return HRCSESignDBServiceServiceHelper.eSignAppCfgService
				.loadDynamicObject(new QFilter[] { spIdQFilter, corporateIdQFilter });
	}

	/**
	 * 获取当前主体对应的应用配置信息
	 *
	 * @param spId        电子签服务商id
	 * @param corporateId 法人主体id
	 * @return kd.bos.dataentity.entity.DynamicObject
	 */
	public static DynamicObject getTargetAppCfgDyn(Long spId, Long corporateId) {
		// 先获取当前主体对应的应用配置信息
		DynamicObject appCfgDyn = getAppCfgDyn(spId, corporateId);
		// Unlike getOwnerOpenCorpId, this fallback resolves to a whole configuration record rather
		// than a single id.
		if (ObjectUtils.isEmpty(appCfgDyn)) {
			LOGGER.warn("getTargetAppCfgDyn未查询到相关电子签章应用配置信息。reqParams: spId={} corporateId={}", spId, corporateId);
			// 查询授权信息是否有相关记录，有则取授权应用所属主体的应用配置
			DynamicObject coAuthDyn = HRCSESignCOAuthServiceHelper.getCOAuthDyn(spId, corporateId);
			if (ObjectUtils.isEmpty(coAuthDyn)) {
				LOGGER.warn("getTargetAppCfgDyn未查询到相关已授权企业信息。reqParams: spId={} corporateId={}", spId, corporateId);
				throw new KDBizException(String.format(ResManager.loadKDString(
						"企业未授权：“%1$s”在“%2$s”下未完成企业信息注册及应用授权，无法进行电子合同签署，请联系系统管理员处理。",
						HrcsBusinessRes.ESignAppCfgUtil_1.resId(), "hrmp-hrcs-business"),
						HRCSESignSPMgrServiceHelper.getCorpName(corporateId),
						HRCSESignSPMgrServiceHelper.getSpName(spId)));
			}
			// Re-queries with the same provider but the entity that owns the authorised app. For
			// example, entity B authorised on entity A's app gets A's configuration. This second
			// lookup can also find nothing; the result is returned unchecked, and getESignAppInfo
			// reports it when called through obtainESignSPAppInfo.
			appCfgDyn = getAppCfgDyn(spId, coAuthDyn.getLong("authapp.corporate.id"));
		}
		return appCfgDyn;
	}

	/**
	 * 根据应用配置对象构建应用配置信息
	 *
	 * @param spId        服务商id
	 * @param corporateId 法人主体id
	 * @param configId    应用配置id
	 * @param appCfgDyn   应用动态对象
	 * @return kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo
	 */
	private static ESignAppInfo getESignAppInfo(String spId, String corporateId,
			String configId, DynamicObject appCfgDyn) {
		// Every path into ESignAppInfo building passes here, so a missing configuration from any
		// lookup ends with the exception asking for the integration app configuration to be
		// maintained first.
		if (ObjectUtils.isEmpty(appCfgDyn)) {
			LOGGER.warn("未查询到相关电子签章应用配置信息。reqParams: spId={} corporateId={} configId={}",
					spId, corporateId, configId);
			throw new KDBizException(
					ResManager.loadKDString("当前电子签服务还未维护该集成应用配置信息，请先到菜单“HR通用服务>HR电子签管理平台>电子签服务商>集成应用配置”完成"
							+ "维护电子签参数配置信息再进行相关操作。", HrcsBusinessRes.ESignAppCfgUtil_2.resId(),
							"hrmp-hrcs-business"));
		}
		// Blank or empty inputs are taken from the record itself. Non-empty inputs are kept as
		// given, even if they differ from the record's own provider or entity.
		if (StringUtils.isBlank(spId)) {
			spId = appCfgDyn.getString("esignsp.id");
		}
		if (ObjectUtils.isEmpty(corporateId)) {
			corporateId = appCfgDyn.getString("corporate.id");
		}
		if (ObjectUtils.isEmpty(configId)) {
			configId = appCfgDyn.getString("id");
		}
		// modifytime must be present on the record, because it is converted to epoch milliseconds
		// here. The secret and appsecreten fields are passed through as stored.
		ESignAppInfo eSignAppInfo = ESignAppInfo.build(spId, corporateId, appCfgDyn.getString("appid"),
				appCfgDyn.getString("appsecret"),
				appCfgDyn.getString("serverurl"),
				appCfgDyn.getString("thirdcorpid"),
				configId, appCfgDyn.getDate("modifytime").getTime(),
				appCfgDyn.getString("appsecreten"));
		// Extension parameters come from the entryentity rows as a key to value map.
		DynamicObjectCollection entryExtParams = appCfgDyn.getDynamicObjectCollection("entryentity");
		if (entryExtParams != null && entryExtParams.size() > 0) {
			// On a duplicate key the later row wins; for example, rows (k,1) then (k,2) give
			// {k=2}. With no rows, setExtParams is never called.
			Map<String, String> extParams = entryExtParams.stream()
					.collect(
							Collectors.toMap(dyn -> dyn.getString("key"), dyn -> dyn.getString("value"),
									(oldValue, newValue) -> newValue));
			eSignAppInfo.setExtParams(extParams);
		}
		return eSignAppInfo;
	}

	/**
	 * 根据应用编码获取应用Id
	 *
	 * @param appNumber 应用编码
	 * @return java.lang.Long
	 */
	public static Long getESignAppId(String appNumber) {
		// Reads only the id of the record whose number equals the given app number.
		DynamicObject dynamicObject = HRCSESignDBServiceServiceHelper.eSignAppCfgService.queryOriginalOne(
				"id",
				new QFilter("number", "=", appNumber));
		if (ObjectUtils.isEmpty(dynamicObject)) {
			return null;
		}
		return dynamicObject.getLong("id");
	}

	/**
	 * 根据应用编码获取企业编码
	 *
	 * @param appNumber 应用编码
	 * @return java.lang.String
	 */
	public static String getCorporateNumber(String appNumber) {
		DynamicObject[] corporateDyns = HRCSESignDBServiceServiceHelper.eSignAppCfgService
				.query("corporate.number", new QFilter[] { new QFilter("number", "=", appNumber) });
		if (ArrayUtils.isNotEmpty(corporateDyns)) {
			// Several rows may share the app number. Duplicates are removed and the first
			// remaining value in query order is returned. An empty result gives an empty string.
			return Arrays.stream(corporateDyns).map(item -> item.getString("corporate.number")).distinct()
					.toArray(String[]::new)[0];
		}
		return "";
	}

	/**
	 * 根据应用编码获取法人主体ID
	 *
	 * @param appNumber 应用编码
	 * @return java.lang.Long
	 */
	public static Long getCorpIdByAppNumber(String appNumber) {
		DynamicObject[] corporateDyns = HRCSESignDBServiceServiceHelper.eSignAppCfgService
				.query("corporate.id", new QFilter[] { new QFilter("number", "=", appNumber) });
		if (ArrayUtils.isNotEmpty(corporateDyns)) {
			// Same rule as getCorporateNumber: the first distinct corporate id in query order, or
			// null when no configuration has that app number.
			return Arrays.stream(corporateDyns).map(item -> item.getLong("corporate.id")).distinct()
					.toArray(Long[]::new)[0];
		}
		return null;
	}

	/**
	 * 根据配置ID获取法人主体ID
	 *
	 * @param configId 配置ID
	 * @return java.lang.Long
	 */
	public static Long getCorporateId(Long configId) {
		DynamicObject[] corporateDyns = HRCSESignDBServiceServiceHelper.eSignAppCfgService
				.query("corporate.id", new QFilter[] { new QFilter("id", "=", configId) });
		if (ArrayUtils.isNotEmpty(corporateDyns)) {
			// The filter is on the configuration's own id, so at most one distinct corporate id is
			// expected. Null is returned when the id is unknown.
			return Arrays.stream(corporateDyns).map(item -> item.getLong("corporate.id")).distinct()
					.toArray(Long[]::new)[0];
		}
		return null;
	}

	/**
	 * 根据应用ID获取法大大主体ID
	 *
	 * @param appId 应用ID
	 * @return java.lang.Long
	 */
	public static Long getFddCorpIdByAppId(String appId) {
		// 法大大服务商id
		QFilter fddSpIdQFilter = HRQFilterHelper.buildEql("esignsp", HRCSESignSPMgrServiceHelper.FADADA_MASTER_ID);
		// Combined with the fixed provider id on the line above, so only configurations of that
		// one provider are searched for the app id.
		QFilter appIdQFilter = HRQFilterHelper.buildEql("appid", appId);
		// Restricts the search to enabled configurations. If no enabled configuration of that
		// provider has this app id, the method returns null.
		QFilter enableQFilter = HRQFilterHelper.buildEnable();
		DynamicObject corporateDyn = HRCSESignDBServiceServiceHelper.eSignAppCfgService
				.queryOriginalOne("corporate.id", new QFilter[] { fddSpIdQFilter, appIdQFilter, enableQFilter });
		if (ObjectUtils.isEmpty(corporateDyn)) {
			return null;
		}
		return corporateDyn.getLong("corporate.id");
	}

	/**
	 * 根据appId获取应用编码
	 * 
	 * @param appId   应用id
	 * @param spId    服务商id
	 * @return java.lang.String
	 */
	public static String getEnableAppNumber(String appId, Object spId) {
		// Matches enabled configurations by comparing enable with the string "1" and filters on
		// both app id and provider. The method returns an empty string when nothing matches.
		DynamicObject appCfgDyn = HRCSESignDBServiceServiceHelper.eSignAppCfgService.queryOriginalOne("number",
				new QFilter[] { new QFilter("appid", "=", appId), new QFilter("esignsp", "=", spId),
						new QFilter("enable", "=", "1") });
		if (ObjectUtils.isNotEmpty(appCfgDyn)) {
			return appCfgDyn.getString("number");
		}
		return "";
	}

	/**
	 * 根据临时关联服务商id获取法人主体ID集合
	 *
	 * @param tempRelSpId 临时关联服务商id
	 * @return java.util.Set<java.lang.Long>
	 */
	public static Set<Long> getCorporateIdsByTempSPId(String tempRelSpId) {
		DynamicObject[] corporateDyns = HRCSESignDBServiceServiceHelper.eSignAppCfgService
				.query("corporate.number", new QFilter[] { HRQFilterHelper.buildEql("temprelspid", tempRelSpId) });
		if (ArrayUtils.isNotEmpty(corporateDyns)) {
			// Collecting into a set means a corporate id shared by several configurations appears
			// once. An empty query gives an empty, modifiable HashSet rather than null.
			return Arrays.stream(corporateDyns)
					.map(item -> item.getLong("corporate.id"))
					.collect(Collectors.toSet());
		}
		return new HashSet<>(0);
	}

	/**
	 * 根据服务商id获取法人主体ID集合
	 *
	 * @param spId 电子签服务商id
	 * @return java.util.Set<java.lang.Long>
	 */
	public static Set<Long> getCorporateIdsBySPId(Long spId) {
		DynamicObject[] corporateDyns = HRCSESignDBServiceServiceHelper.eSignAppCfgService
				.query("corporate.number", new QFilter[] { HRQFilterHelper.buildEql("esignsp", spId) });
		if (ArrayUtils.isNotEmpty(corporateDyns)) {
			// Same set rule as above, keyed on the provider id, so an entity configured twice
			// under one provider is returned once.
			return Arrays.stream(corporateDyns)
					.map(item -> item.getLong("corporate.id"))
					.collect(Collectors.toSet());
		}
		return new HashSet<>(0);
	}
}
