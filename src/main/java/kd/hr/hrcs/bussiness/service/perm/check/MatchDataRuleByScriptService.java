/*
 * Builds the data-rule filter script that limits which rows of an entity a user may see for a
 * permission item. A null script means no restriction, which the log lines call "return all".
 * getDataRuleScript first returns null for entities that cannot or need not be filtered. It then
 * loads the user's role relations and asks DataRuleScriptServiceHelper for three script maps keyed
 * by relation id: entry data rules, dimension values and business units. buildResultScript joins
 * the three scripts of each relation with AND, then joins the relations with OR.
 * existMulBdPropInScript separately reports whether a finished script refers to a multi-basedata
 * field.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.HREntityIgnorePermServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DataRuleScriptServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynamicFormHelper;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.common.utils.DataRuleScriptUtil;

public class MatchDataRuleByScriptService {

    private static final Log LOGGER = LogFactory.getLog(MatchDataRuleByScriptService.class);

    public static String getDataRuleScript(Long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam) {

        // An entity with no table alias cannot be filtered, so null (no restriction) is returned.
        String tableNameInDB = EntityMetadataCache.getDataEntityType(entityNumber).getAlias();
        if (HRStringUtils.isEmpty(tableNameInDB)) {
            LOGGER.info("HRDataPermService getDataRuleScript tableNameInDB is null,return null. entity={},appId={}", entityNumber, appId);
            return null;
        }
        // Entities that DynamicFormHelper.isVirFieldEntity flags, and entities configured to
        // ignore data rules, are also left unrestricted.
        if (DynamicFormHelper.isVirFieldEntity(entityNumber)) {
            LOGGER.info("HRDataPermService getDataRuleScript isDynamicFormOrReport return null. entity={},appId={}", entityNumber, appId);
            return null;
        }
        if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityDataRuleWithCache(entityNumber)) {
            LOGGER.info("HRDataPermService getDataRuleScript ignore entityNumber={},appId={},return null", entityNumber, appId);
            return null;
        }

        // The role relations are read through a cached helper. A user with no relation for this
        // app, entity and item gets no restriction.
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService getDataRuleScript roleList is empty,return all.");
            return null;
        }
        // Adds permItemId to the caller's map before dimension scripts are assembled, so
        // customParam must be mutable and the caller will see the new key.
        customParam.put("permItemId", permItemId);
        Map<Long, String> ruleScriptMap = DataRuleScriptServiceHelper.assembleUserEntryDataRuleScript(appId, entityNumber, permItemId, userRoleInfoList);
        Map<Long, String> dimScriptMap = DataRuleScriptServiceHelper.assembleUserDimValueScript(userId, appId, entityNumber, userRoleInfoList, customParam);
        Map<Long, String> buScriptMap = DataRuleScriptServiceHelper.assembleUserBuScript(appId, entityNumber, userRoleInfoList);
        return buildResultScript(userRoleInfoList, ruleScriptMap, dimScriptMap, buScriptMap);
    }

    /**
     * A relation's rule, dimension and business-unit scripts are joined with scriptAnd. The result
     * for each relation is then joined with scriptOr, so a row visible under any one relation is
     * visible. If any relation ends with a null script, the whole method returns null at once,
     * because one unrestricted relation grants all rows.
     */
    private static String buildResultScript(List<UserRoleInfo> userRoleInfoList, Map<Long, String> ruleScriptMap, Map<Long, String> dimScriptMap,
        Map<Long, String> buScriptMap) {
        String resultScript = null;
        for (UserRoleInfo roleInfo : userRoleInfoList) {
            Long relatId = roleInfo.getRelatId();
            // An empty map and a map without this relation id both give null for that part.
            String ruleScript = CollectionUtils.isEmpty(ruleScriptMap) ? null : ruleScriptMap.get(relatId);
            String dimScript = CollectionUtils.isEmpty(dimScriptMap) ? null : dimScriptMap.get(relatId);
            String buScript = CollectionUtils.isEmpty(buScriptMap) ? null : buScriptMap.get(relatId);

            String singleRelatScript = DataRuleScriptUtil.scriptAnd(ruleScript, dimScript);
            singleRelatScript = DataRuleScriptUtil.scriptAnd(singleRelatScript, buScript);
            if (singleRelatScript == null) {
                LOGGER.debug("HRDataPermService getDataRuleScript singleRelatScript is empty,roleId:{},return all.", roleInfo.getRoleId());
                return null;
            }
            // The first relation's script starts the result. For two relations with scripts s1 and
            // s2, the result is scriptOr(s1, s2).
            if (HRStringUtils.isEmpty(resultScript)) {
                resultScript = singleRelatScript;
            } else {
                resultScript = DataRuleScriptUtil.scriptOr(resultScript, singleRelatScript);
            }
        }
        return resultScript;
    }

    /**
     * Parses the script as a BOSExpression and checks each variable split on dots. A variable
     * counts when its first part is a MulBasedataProp. It also counts when its first part is an
     * EntryProp and its second part, looked up by name on the main entity type, is a
     * MulBasedataProp. An empty script, or one without variables, gives false.
     */
    public static boolean existMulBdPropInScript(String entityNum, String dataRuleScript){
        if(HRStringUtils.isNotEmpty(dataRuleScript)){
            BOSExpression bosExp = new BOSExpression(dataRuleScript);
            Set<String> vars = bosExp.getVars();
            if(vars == null || vars.isEmpty()){
                return false;
            }
            boolean existMulBdPropInScript = false;
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            for (String var : vars) {
                if(HRStringUtils.isEmpty(var)){
                    continue;
                }
                String[] varPartArr = var.split("\\.");
                if(varPartArr.length == 0){
                    continue;
                }
                IDataEntityProperty firstVarProp = dataEntityType.findProperty(varPartArr[0]);
                if(firstVarProp == null){
                    continue;
                }
                if( firstVarProp instanceof MulBasedataProp ){
                    existMulBdPropInScript = true;
                    break;
                }
                if(!(firstVarProp instanceof EntryProp)){
                    continue;
                }
                // For example, a variable "entry.tags.id" passes when "entry" is an entry property
                // and "tags" is found as a multi-basedata property. The search stops at the first
                // such variable.
                IDataEntityProperty secVarProp = dataEntityType.findProperty(varPartArr[1]);
                if(secVarProp == null ||!(secVarProp instanceof MulBasedataProp ) ){
                    continue;
                }
                existMulBdPropInScript = true;
                break;
            }
            return existMulBdPropInScript;
        }
        return  false;
    }
}
