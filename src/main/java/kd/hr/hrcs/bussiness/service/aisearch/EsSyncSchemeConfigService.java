/*
 * Loads and saves hrcs_essyncschemecfig sync-scheme records by primary key through one static
 * HRBaseServiceHelper; EsQueryEntityReleaseService loads a scheme here to find the query entity
 * whose rows it indexes.
 */
package kd.hr.hrcs.bussiness.service.aisearch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * ES同步方案配置（hrcs_essyncschemecfig）读写
 */
public class EsSyncSchemeConfigService {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrcs_essyncschemecfig");

    public static DynamicObject load(Long esschemeId) {
        return SERVICE_HELPER.loadSingle(esschemeId);
    }

    public static Object saveOne(DynamicObject esscheme) {
        return SERVICE_HELPER.saveOne(esscheme);
    }
}
