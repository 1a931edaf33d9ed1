/*
 * Looks up e-signature service-provider records through
 * HRCSESignDBServiceServiceHelper.eSignSPMgrService and reshapes them for callers. The results are
 * the enabled provider, a map from service interface name to implementing class name, the
 * application-info rows, and provider or legal-entity names. getSPDyn and checkSPExist turn a
 * missing provider into a KDBizException, so most lookups either return data or throw. doDebug
 * checks each service-class row and shows the pass/fail results in a modal form. ignoreAppCfgApp
 * is one static set shared by every caller in the process.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignSPMgrEditPage;
import kd.hr.hrcs.bussiness.service.esign.enu.ServiceEnum;
import kd.sdk.annotation.SdkService;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@SdkService(name = "电子签服务商工具类")
public class HRCSESignSPMgrServiceHelper implements ESignSPMgrEditPage {
    private static final Log LOGGER = LogFactory.getLog(HRCSESignSPMgrServiceHelper.class);
    //法大大的主数据
    public static final long FADADA_MASTER_ID = 1732802837861139456L;


    /**
     * 忽略应用配置的服务商
     */
    public static final Set<Long> ignoreAppCfgApp = new HashSet<>();

    /**
     * Adding an id that is already present has no effect, and nothing in this class removes ids.
     */
    public static void registerIgnoreAppCfgApp(Long spPkId){
        ignoreAppCfgApp.add(spPkId);
    }

    /**
     * Builds one pass/fail flag per row, keyed by the localized service name and kept in row order
     * by the LinkedHashMap. If two rows share a name, the later row's flag wins. A row is checked
     * only when mustflag is "1" or a plugin is filled in. Example: mustflag "1" with a blank
     * plugin gives false, and a plugin class not assignable to the interface's class gives false.
     */
    public static void doDebug(String name, DynamicObjectCollection entryEntitys,IFormView view) {
        Map<String,Boolean> debugResult = new LinkedHashMap<>(14);
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entryEntity = (DynamicObject) entryEntitys.get(i);
            String mustFlag = entryEntity.getString("mustflag");
            String plugin = entryEntity.getString("plugin");
            String srvName = entryEntity.getLocaleString("srvname").getLocaleValue();
            // Defaults to true, so rows that need no check, and checked rows that pass, show as
            // passed.
            debugResult.put(srvName,true);
            if("1".equals(mustFlag) || StringUtils.isNotBlank(plugin)){
                if(StringUtils.isBlank(plugin)){
                    /*必选但未配置类名*/
                    debugResult.put(srvName,false);
                }else{
                    String interfaceClas = entryEntity.getString("interface");
                    try {
                        /*通过类名和接口类名校验继承关系*/
                        Object obj = ReflectUtil.newInstance(plugin);
                        Class classByInterFace = ServiceEnum.findClassByInterFace(interfaceClas);
                        // A null from ServiceEnum means the interface name is unknown, which also
                        // counts as failure.
                        if(classByInterFace == null || !classByInterFace.isAssignableFrom(obj.getClass())){
                            debugResult.put(srvName,false);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("invoke srvName:{} interfaceClas:{} fail",srvName,interfaceClas,e);
                        debugResult.put(srvName,false);
                    }
                }
            }
        }
        showDebugResult(name,debugResult,view);
    }

    /**
     * Opens hrcs_esigndebug as a modal, read-only form. The provider name and the result map,
     * serialized to JSON with fastjson, are passed as custom parameters.
     */
    private static void showDebugResult(String spName, Map<String, Boolean> debugResult,IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_esigndebug");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        Map<String, Object> customParams = showParameter.getCustomParams();
        customParams.put("spname",spName);
        customParams.put("results", JSON.toJSONString(debugResult));
        view.showForm(showParameter);

    }


    /**
     * True only for the single fixed provider master id held in FADADA_MASTER_ID.
     */
    public static boolean isFdd(long pkId){
        return FADADA_MASTER_ID == pkId;
    }


    /**
     * 获取当前的电子签服务商信息
     * 使用状态为是的
     */
    public static DynamicObject getOnlineESignSP() {
        // Filters on the enabled flag built by HRQFilterHelper.buildEnable, and gives null when no
        // provider matches.
        return HRCSESignDBServiceServiceHelper.eSignSPMgrService.loadDynamicObject(HRQFilterHelper.buildEnable());
    }

    /**
     * Same lookup as getOnlineESignSP, but a missing provider becomes a KDBizException. The
     * message tells the user to maintain the e-signature parameter configuration first.
     */
    public static DynamicObject getOnlineESignSPThrowNonExist() {
        DynamicObject eSignOnlineSpDyn = getOnlineESignSP();
        if (eSignOnlineSpDyn == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "当前电子签服务还未维护电子签参数配置信息，请先到菜单“HR通用服务>HR电子签管理平台>电子签参数配置”完成维护电子签参数配置信息再进行相关操作。",
                    HrcsBusinessRes.ESignSPMgrUtil_2.resId(), "hrmp-hrcs-business"));
        }
        return eSignOnlineSpDyn;
    }

    /**
     * Maps each entryentity row's interface to its plugin class. When two rows share an interface,
     * the merge function keeps the later one: rows (A, X) then (A, Y) give {A=Y}. Throws if the
     * provider or its entryentity collection is missing.
     */
    public static Map<String, String> getESignSPSrvClazzInfos(Object eSignSPPkId) {
        DynamicObject spDyn = getSPDyn(eSignSPPkId);
        checkSPExist(eSignSPPkId, spDyn);
        DynamicObjectCollection eSignSPSrvClazzs = spDyn.getDynamicObjectCollection("entryentity");
        if (eSignSPSrvClazzs == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "厂商服务类注册信息不存在，请检查参数是否正确。",
                    HrcsBusinessRes.ESignSPMgrUtil_3.resId(), "hrmp-hrcs-business"));
        }
        return eSignSPSrvClazzs.stream().collect(
                Collectors.toMap(it -> it.getString("interface"),
                        it -> it.getString("plugin"),
                        (oldValue, newValue) -> newValue));
    }

    /**
     * 获取电子签服务商的应用信息
     *
     * @param eSignSPPkId 服务商id
     * @return 服务商的应用信息分录
     */

    public static DynamicObjectCollection getESignSPAppInfos(Object eSignSPPkId) {
        DynamicObject spDyn = getSPDyn(eSignSPPkId);
        checkSPExist(eSignSPPkId, spDyn);
        // Returns every entryentity1 row of the provider, enabled or not.
        return spDyn.getDynamicObjectCollection("entryentity1");
    }

    /**
     * 获取电子签服务商启用的应用信息
     *
     * @param eSignSPPkId 服务商id
     * @return 启用的应用信息分录，服务商不存在时为null
     */
    public static DynamicObjectCollection getESignSPEnableAppInfos(Object eSignSPPkId) {
        // The filter selects the provider by id together with an enabled application row. When the
        // load finds nothing, null is returned instead of throwing.
        DynamicObject spDyn = HRCSESignDBServiceServiceHelper.eSignSPMgrService
                .loadDynamicObject(new QFilter[]{new QFilter("id", "=",eSignSPPkId),new QFilter("entryentity1.enable1","=","1")});
        if(ObjectUtils.isEmpty(spDyn))
            return null;

        DynamicObjectCollection dyns = spDyn.getDynamicObjectCollection("entryentity1");
        // Rows are filtered again in memory so that only those whose enable1 is "1" are returned.
        // The removal changes the loaded object's own collection.
        dyns.removeIf(item -> !"1".equals(item.getString("enable1")));
        return dyns;
    }


    /**
     * 获取服务商的服务类映射关系和服务商的登录信息
     *
     * @param eSignSPPkId 电子签服务商id
     * @param corporateId 注册公司id
     * @return 服务商的服务类映射关系和服务商的登录信息
     */
    public static Pair<ESignAppInfo, Map<String, String>> fetchESignSPCfg(Long eSignSPPkId, Long corporateId) {
        // Pairs the application login info that HRCSESignAppCfgServiceHelper resolves for this
        // provider and company (left) with the interface-to-plugin map (right). The map is built
        // the same way as in getESignSPSrvClazzInfos.
        DynamicObject spDyn = getSPDyn(eSignSPPkId);
        checkSPExist(eSignSPPkId, spDyn);
        DynamicObjectCollection eSignSPSrvClazzs = spDyn.getDynamicObjectCollection("entryentity");
        if (eSignSPSrvClazzs == null) {
            LOGGER.warn("服务类注册信息不存在。eSignSPPkId={}", eSignSPPkId);
            throw new KDBizException(ResManager.loadKDString(
                    "当前厂商服务类注册信息不存在，请检查参数是否正确。",
                    HrcsBusinessRes.ESignSPMgrUtil_3.resId(), "hrmp-hrcs-business"));
        }

        Map<String, String> instanceMap = eSignSPSrvClazzs.stream().collect(
                Collectors.toMap(it -> it.getString("interface"),
                        it -> it.getString("plugin"),
                        (oldValue, newValue) -> newValue));
        final ESignAppInfo eSignSPAppInfo = HRCSESignAppCfgServiceHelper.obtainESignSPAppInfo(eSignSPPkId, corporateId);
        return Pair.of(eSignSPAppInfo, instanceMap);
    }

    /**
     * Loads one provider by primary key and throws at once when it is absent, so callers never
     * receive null from here.
     */
    private static DynamicObject getSPDyn(Object eSignSPPkId) {
        DynamicObject spDyn = HRCSESignDBServiceServiceHelper.eSignSPMgrService.queryOne(eSignSPPkId);
        checkSPExist(eSignSPPkId, spDyn);
        return spDyn;
    }

    /**
     * Logs the id at warn level before throwing, so a failed lookup can be traced.
     */
    private static void checkSPExist(Object eSignSPPkId, DynamicObject spDyn) {
        if (spDyn == null) {
            LOGGER.warn("厂商信息不存在。eSignSPPkId={}", eSignSPPkId);
            throw new KDBizException(ResManager.loadKDString("未查到厂商信息，请检查参数是否正确。",
                    HrcsBusinessRes.ESignSPMgrUtil_4.resId(), "hrmp-hrcs-business"));
        }
    }

    /**
     * Reads only the id column of the provider whose number equals spNumber.
     */
    public static Long getSpId(String spNumber) {
        DynamicObject dynamicObject = HRCSESignDBServiceServiceHelper.eSignSPMgrService.
                queryOriginalOne("id",new QFilter("number", "=", spNumber));
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getLong("id");
    }

    public static String getSpName(Object eSignSPPkId) {
        DynamicObject spDyn = getSPDyn(eSignSPPkId);
        checkSPExist(eSignSPPkId, spDyn);
        return spDyn.getString("name");
    }

    /**
     * Resolves a legal entity through hbssLawentityService and returns its name. Throws
     * KDBizException when no row matches.
     */
    public static String getCorpName(Object corporateId) {
        DynamicObject corpDyn = HRCSESignDBServiceServiceHelper.hbssLawentityService.queryOne(corporateId);
        if (corpDyn == null) {
            LOGGER.warn("法律实体（企业）信息不存在。corporateId={}", corporateId);
            throw new KDBizException(ResManager.loadKDString("未查到企业信息，请检查参数是否正确。",
                    HrcsBusinessRes.ESignSPMgrUtil_5.resId(), "hrmp-hrcs-business"));
        }
        return corpDyn.getString("name");
    }

    /**
     * Returns the ids, as strings, of providers that have application rows. When none match it
     * returns null, not an empty set.
     */
    public static Set<String> getExistAppESignSP() {
        DynamicObject[] eSignSPMgrDyn =
                HRCSESignDBServiceServiceHelper.eSignSPMgrService.query(
                        new QFilter[]{QFilter.isNotNull("entryentity1")});
        if (ArrayUtils.isNotEmpty(eSignSPMgrDyn)) {
            return Arrays.stream(eSignSPMgrDyn).map(item -> item.getString("id")).collect(Collectors.toSet());
        }
        return null;
    }

    /**
     * Gives the id of the enabled provider, or null when none is enabled. Unlike
     * getOnlineESignSPThrowNonExist, it does not throw when the provider is absent.
     */
    public static Long getOnlineSpId() {
        DynamicObject eSignSPMgrDyn =
                HRCSESignDBServiceServiceHelper.eSignSPMgrService.queryOne(
                        new QFilter[]{HRQFilterHelper.buildEnable()});
        if (ObjectUtils.isNotEmpty(eSignSPMgrDyn))
            return eSignSPMgrDyn.getLong("id");
        return null;
    }

    public static DynamicObjectCollection getAllEnableAppInfos(){
        // An empty filter array loads every provider. The method returns null when there are none,
        // and an empty collection when providers exist but no application row is enabled.
        DynamicObject[] spDynColl = HRCSESignDBServiceServiceHelper.eSignSPMgrService.loadDynamicObjectArray(new QFilter[0]);
        if(ObjectUtils.isEmpty(spDynColl))
            return null;
        DynamicObjectCollection dynColl = new DynamicObjectCollection();
        for (DynamicObject spDyn : spDynColl) {
            DynamicObjectCollection dyns = spDyn.getDynamicObjectCollection("entryentity1");
            // Keeps only application rows whose enable1 is "1" before merging them across all
            // providers.
            dyns.removeIf(item -> !"1".equals(item.getString("enable1")));
            dynColl.addAll(dyns);
        }
        return dynColl;
    }
}
