/*
 * Resolves a dynamic condition into the department ids from PersonQueryServiceHelper.getDeptList
 * for the user, converted by DynaCondParserHelper.getFixedDimValsNoSub. propType and customParam
 * are ignored, and the user id and the list are logged at info level.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.FixedDimValue;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynaCondParserHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PersonQueryServiceHelper;

@ExcludeFromJacocoGeneratedReport
public class MyDeptsCondParser implements IDynaCondParser {
    private static final Log LOGGER = LogFactory.getLog(MyDeptsCondParser.class);

    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        LOGGER.info("MyDeptsCondParser_userId:{}",userId);
        // Uses the one-argument overload, whereas MyPrimDeptCondParser passes true as a second
        // argument.
        List<Long> deptList = PersonQueryServiceHelper.getDeptList(userId);
        LOGGER.info("MyDeptsCondParser_deptList:{}",deptList);
        return DynaCondParserHelper.getFixedDimValsNoSub(deptList);
    }


}
