/*
 * Upgrade hook that, after an SQL file runs, takes an app code from the file name and runs
 * BizRuleUpServiceHelper.upgrade for it, returning that log in the platform UpgradeResult.
 */
package kd.hr.hrcs.bussiness.bizrule.upgrade;

import java.util.Locale;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.utils.SqlFieldNameUtil;

public class GbsBizruleUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            String appCode = SqlFieldNameUtil.parseAppCodeFromSqlFileName(sqlFileName);
            // A name that yields no app code counts as success with only a skip message.
            if (HRStringUtils.isEmpty(appCode)) {
                result.setLog("BizRuleUpgrade skipped: appCode could not be parsed from sqlFileName[" + sqlFileName + "]");
                result.setSuccess(true);
                return result;
            }

            BizRuleUpServiceHelper upgradeService = new BizRuleUpServiceHelper();
            String upgradeDataLog = upgradeService.upgrade(appCode);
            result.setLog("BizRuleUpgrade success: \n" + upgradeDataLog);
            result.setSuccess(true);
            result.setEl("warning");
        } catch (Exception exception) {
            // Migration failures are caught inside upgrade and appear only in its log; this catch
            // records other exceptions, then rethrows them as a KDException.
            result.setErrorInfo(exception.getMessage());
            result.setSuccess(false);
            throw new KDException(exception, BosErrorCode.sQL, new Object[]{String.format(Locale.ROOT, "Error:%s", exception.getMessage())});
        }
        return result;

    }


}
