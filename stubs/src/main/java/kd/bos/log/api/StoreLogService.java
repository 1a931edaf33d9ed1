/* Stand-in for the host platform's operation-log service: each entry is kept as a "bos_operationlog" record of the store. */
package kd.bos.log.api;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class StoreLogService implements ILogService {

    public static final String ENTITY = "bos_operationlog";

    @Override
    public void addLog(AppLogInfo info) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        kd.bos.dataentity.entity.DynamicObject log = helper.generateEmptyDynamicObject();
        if (info instanceof OpLogAppInfo) {
            log.set("opkey", ((OpLogAppInfo) info).getOpKey());
            log.set("status", ((OpLogAppInfo) info).getStatus());
        }
        log.set("opname", info.getOpName());
        log.set("opdescription", info.getOpDescription());
        log.set("bizobjid", info.getBizObjID());
        log.set("bizappid", info.getBizAppID());
        log.set("userid", info.getUserID());
        helper.saveOne(log);
    }
}
