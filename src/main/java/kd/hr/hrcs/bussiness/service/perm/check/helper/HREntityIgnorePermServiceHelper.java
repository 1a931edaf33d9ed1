/*
 * Reads per-entity skip flags from ignorePermEntityDBService. Each call queries by entitytype
 * equal to the entity number and returns the isskipdatarule or isskipfield value.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;

public class HREntityIgnorePermServiceHelper {

    /**
     * 判断是否需要跳过数据业务规则
     */
    public static boolean isIgnoreEntityDataRule(String entityNumber){
        // 获取对象跳过数据规则配置信息
        DynamicObject entityConfigDyn = PermDBServiceHelper.ignorePermEntityDBService.queryOriginalOne("isskipdatarule", new QFilter[]{
                new QFilter("entitytype", "=", entityNumber)
        });
        // With no configuration row for the entity, the Optional is empty and the result is false,
        // so the rule is not skipped.
        return Optional.ofNullable(entityConfigDyn).map(configDyn -> configDyn.getBoolean("isskipdatarule"))
                .orElse(false);
    }

    /**
     * 判断是否需要跳过字段权限
     */
    public static boolean isIgnoreEntityFieldPerm(String entityNumber){
        // 获取对象跳过字段配置信息
        DynamicObject entityConfigDyn = PermDBServiceHelper.ignorePermEntityDBService.queryOriginalOne("isskipfield", new QFilter[]{
                new QFilter("entitytype", "=", entityNumber)
        });
        return Optional.ofNullable(entityConfigDyn).map(configDyn -> configDyn.getBoolean("isskipfield"))
                .orElse(false);
    }
}
