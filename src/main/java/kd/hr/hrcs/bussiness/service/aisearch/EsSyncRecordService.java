/*
 * Gives static access to hrcs_essyncrecord records by primary key: an existence check, loading one
 * record and saving one record, all through one HRBaseServiceHelper that every caller shares.
 */
package kd.hr.hrcs.bussiness.service.aisearch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * ES同步记录（hrcs_essyncrecord）读写
 */
public class EsSyncRecordService {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrcs_essyncrecord");

    public static boolean isExists(Long recordId) {
        return SERVICE_HELPER.isExists(recordId);
    }

    public static DynamicObject load(Long recordId) {
        return SERVICE_HELPER.loadSingle(recordId);
    }

    public static Object saveOne(DynamicObject record) {
        return SERVICE_HELPER.saveOne(record);
    }
}
