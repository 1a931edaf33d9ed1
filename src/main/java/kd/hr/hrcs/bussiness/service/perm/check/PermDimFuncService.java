/*
 * Resolves the function node id used for dimension permission checks. It falls back from an
 * entity-specific configuration record, to the application's function node, to a default constant.
 * It also reads the organization function configured on an entity's main organization property.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;

/**
 * 查找维度鉴权方案初始功能节点Id
 */
public class PermDimFuncService {
    private static final Log LOG = LogFactory.getLog(PermDimFuncService.class);

    /**
     * 优先按实体取配置的功能节点，如果未配置再取应用的功能节点，都没有则取默认功能节点
     * @param appId
     * @param entityNum
     * @return
     */
    public static Long getCheckFuncId(String appId, String entityNum){
        // The entity-level setting wins, and the application lookup runs only when none is
        // configured. The result is never null because the default constant closes the chain.
        Long funcId = getEntityFuncIdByDb(entityNum);
        LOG.info("HRDataPermService getCheckFuncId from hrcs_entityspecfunc,appid:{},entityNum:{},funcId:{}", appId, entityNum, funcId);
        if(funcId == null){
            funcId = HRBuCaServiceHelper.getAppFuncId(appId);
            LOG.info("HRDataPermService getCheckFuncId from app,appid:{},entityNum:{},funcId:{}", appId, entityNum, funcId);
            if(funcId == null){
                // 取默认功能节点
                funcId = HRCSBaseConstants.DEF_HR_FUNCID;
            }
        }
        LOG.info("HRDataPermService getCheckFuncId result,appid:{},entityNum:{},funcId:{}", appId, entityNum, funcId);

        return funcId;
    }

    private static Long getEntityFuncIdByDb(String entityNum){
        HRBaseServiceHelper specFuncHelper = new HRBaseServiceHelper("hrcs_entityspecfunc");
        // Reads only the linked function id of the record whose entity number matches; no record
        // yields null.
        DynamicObject dyno = specFuncHelper.queryOriginalOne("bucafunc.id", new QFilter("entity.number", "=", entityNum));
        if(dyno == null){
            return null;
        }
        return dyno.getLong("bucafunc.id");
    }

    /**
     * 取实体主组织属性配置的组织职能
     */
    public static Long getEntityFuncId(String entityNum){
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        String mainOrg = mainEntityType.getMainOrg();
        if(HRStringUtils.isEmpty(mainOrg)){
            return null;
        }
        OrgProp orgProp = (OrgProp) mainEntityType.getProperty(mainOrg);
        // Returns null when the main org property is absent or has no function set. A non-numeric
        // function value makes parseLong throw NumberFormatException.
        return orgProp != null && !StringUtils.isEmpty(orgProp.getOrgFunc())? Long.parseLong(orgProp.getOrgFunc()) : null;
    }
}
