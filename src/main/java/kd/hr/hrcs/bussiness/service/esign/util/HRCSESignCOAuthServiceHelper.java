/*
 * Queries active company authorisation records (authstatus "1") for e-signature apps. It can
 * return all authorised legal entities of one app under a provider, or the single authorisation of
 * one entity, looked up either by app number or by provider. HRCSESignAppCfgServiceHelper uses the
 * id-based lookup as a fallback when an entity has no configuration of its own.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOAuthEditPage;
import kd.sdk.annotation.SdkService;

/**
 * 电子签印 电子签服务商印章授权工具类
 *
 */
@SdkService(name = "电子签印章授权工具类")
public class HRCSESignCOAuthServiceHelper implements ESignCOAuthEditPage {
	/**
	 * 根据应用码查询已经授权的企业和应用信息
	 *
	 * @param spId         电子签服务商id
	 * @param appCfgNumber 应用Number
	 * @return kd.bos.dataentity.entity.DynamicObjectCollection
	 */
	public static DynamicObjectCollection getCOAuthDyns(Long spId, String appCfgNumber) {
		// Only the legal entity number and name are selected, so callers get a light collection
		// listing the authorised entities, not full authorisation records.
		QFilter spQFilter = HRQFilterHelper.buildEql("esignspmgr", spId);
		QFilter appQFilter = HRQFilterHelper.buildEql("authapp.number", appCfgNumber);
		QFilter authStatusQFilter = HRQFilterHelper.buildEql("authstatus", "1");
		DynamicObjectCollection eSignCOAuthDyns = HRCSESignDBServiceServiceHelper.eSignCOAuthService.queryOriginalCollection(
				"lawentity.number, lawentity.name", new QFilter[] { spQFilter, appQFilter,
						authStatusQFilter });
		return eSignCOAuthDyns;
	}

	/**
	 * 根据企业编码和应用码查询已经授权的企业和应用信息
	 *
	 * @param corporateNumber 法人主体number
	 * @param appCfgNumber    应用Number
	 * @return kd.bos.dataentity.entity.DynamicObject
	 */
	public static DynamicObject getCOAuthDyn(String corporateNumber, String appCfgNumber) {
		// Matches on numbers rather than ids. Because all three filters must hold, an entity
		// authorised on a different app or with a status other than "1" is not returned.
		QFilter corpQFilter = HRQFilterHelper.buildEql("lawentity.number", corporateNumber);
		QFilter appQFilter = HRQFilterHelper.buildEql("authapp.number", appCfgNumber);
		QFilter authStatusQFilter = HRQFilterHelper.buildEql("authstatus", "1");
		DynamicObject coAuthDyn = HRCSESignDBServiceServiceHelper.eSignCOAuthService.loadDynamicObject(new QFilter[] { corpQFilter,
				appQFilter, authStatusQFilter });
		return coAuthDyn;
	}

	/**
	 * 根据服务商id和法人主体id查询已经授权的企业信息
	 *
	 * @param spId        电子签服务商id
	 * @param corporateId 法人主体id
	 * @return kd.bos.dataentity.entity.DynamicObject
	 */
	public static DynamicObject getCOAuthDyn(Long spId, Long corporateId) {
		QFilter corporateIdQFilter = HRQFilterHelper.buildEql("lawentity.id", corporateId);
		QFilter spIdQFilter = HRQFilterHelper.buildEql("esignspmgr.id", spId);
		QFilter authStatusQFilter = HRQFilterHelper.buildEql("authstatus", "1");
		// The full record is loaded here rather than selected fields, because the app
		// configuration helper reads both thirdcompanyid and authapp.corporate.id from it.
		DynamicObject coAuthDyn = HRCSESignDBServiceServiceHelper.eSignCOAuthService.loadDynamicObject(new QFilter[] { corporateIdQFilter,
				spIdQFilter, authStatusQFilter });
		return coAuthDyn;
	}
}
