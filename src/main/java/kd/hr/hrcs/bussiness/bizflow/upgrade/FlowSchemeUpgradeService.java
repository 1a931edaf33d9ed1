/*
 * Upgrade hook invoked after an upgrade SQL file runs. It ignores its version, iteration, database
 * key and file name arguments and always returns a successful result with a fixed log line and the
 * level "warning".
 */
package kd.hr.hrcs.bussiness.bizflow.upgrade;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 流程方案升级服务：执行 SQL 后不做任何数据处理，仅返回成功结果
 */
public class FlowSchemeUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration,
                                                   String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("FlowSchemeUpgrade donothing success: \n");
        result.setSuccess(true);
        result.setEl("warning");
        return result;
    }

}
