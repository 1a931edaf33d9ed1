/*
 * Resolves a dynamic condition into the department ids from PersonQueryServiceHelper.getDeptList
 * called with true, converted by DynaCondParserHelper.getFixedDimValsNoSub. Only that flag
 * separates it from MyDeptsCondParser. propType and customParam are ignored, and the user id and
 * list are logged at info level.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.common.model.FixedDimValue;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynaCondParserHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PersonQueryServiceHelper;

public class MyPrimDeptCondParser implements IDynaCondParser {
    private static final Log LOGGER = LogFactory.getLog(MyPrimDeptCondParser.class);

    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        LOGGER.info("MyPrimDeptCondParser_userId:{}",userId);
        List<Long> deptList = PersonQueryServiceHelper.getDeptList(userId,true);
        LOGGER.info("MyPrimDeptCondParser_deptList:{}",deptList);
        return DynaCondParserHelper.getFixedDimValsNoSub(deptList);
    }


}
