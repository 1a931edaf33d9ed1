/*
 * Upgrade hook that runs after the SQL step. It treats the presence of table t_hrpi_ermanfile on
 * the "hr" route as a sign that the environment does not match this patch. On a mismatch it marks
 * the result failed, records the error text and then blocks for about twenty minutes; otherwise it
 * marks success and logs the match.
 */
package kd.hr.hrcs.bussiness.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * HR补丁升级环境校验
 */
public class CheckHrEnvUpdateService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(CheckHrEnvUpdateService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 设置结果集等级为警告
        result.setEl("warning");
        LOGGER.info(ResManager.loadKDString("开始检查HR补丁包是否和环境匹配。",
                "CheckHrEnvUpdateService_0", "hrmp-hrcs-business", new Object[0]));
        if(isHrOldEnv()){
            result.setSuccess(false);
            String resultErrorStr = ResManager.loadKDString("当前环境为【HR】环境，与当前补丁包【HRPRO】不匹配，请检" +
                            "查，请手动停止升级，并立刻联系HR产品部/交付工具与战略客户支持部/战略客户架构支持部。",
                    "CheckHrEnvUpdateService_1", "hrmp-hrcs-business", new Object[0]);
            result.setErrorInfo(resultErrorStr);
            LOGGER.error(resultErrorStr);
            // 延迟20分钟，等待手动停止升级
            for (int idx = 0; idx < 20; idx ++){
                try{
                    Thread.sleep(60000);
                }catch (InterruptedException e){
                    Thread.currentThread().interrupt();
                    break;
                }catch (Throwable e){
                    // do nothing
                }
            }
        }else {
            result.setSuccess(true);
            String successLogStr = ResManager.loadKDString("当前环境为【HRPRO】环境，与当前补丁包【HRPRO】匹配。",
                    "CheckHrEnvUpdateService_2", "hrmp-hrcs-business", new Object[0]);
            result.setLog(successLogStr);
            LOGGER.info(successLogStr);
        }
        return result;
    }

    /**
     * 是否是HR环境
     * @return true:是 ， false:不是
     */
    private boolean isHrOldEnv() {
        String tableName = "t_hrpi_ermanfile";
        // The existence of this one table is the only test used.
        if(DB.exitsTable(new DBRoute("hr"), tableName)){
            LOGGER.info("isHrOldEnv() return true.");
            return true;
        }
        LOGGER.info("isHrOldEnv() return false.");
        return false;
    }
}
