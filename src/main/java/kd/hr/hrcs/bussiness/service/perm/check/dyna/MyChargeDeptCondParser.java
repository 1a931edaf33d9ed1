/*
 * Resolves a dynamic condition into the department ids that
 * PersonQueryServiceHelper.getChargeDeptList returns for the user, converted by
 * DynaCondParserHelper.getFixedDimValsNoSub. propType and customParam are ignored, and the user id
 * and the id list are logged at info level around the lookup.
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

public class MyChargeDeptCondParser implements IDynaCondParser {
    private static final Log LOGGER = LogFactory.getLog(MyChargeDeptCondParser.class);

    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        LOGGER.info("MyChargeDeptCondParser_userId:{}",userId);
        List<Long> deptList = PersonQueryServiceHelper.getChargeDeptList(userId);
        LOGGER.info("MyChargeDeptCondParser_deptList:{}",deptList);
        return DynaCondParserHelper.getFixedDimValsNoSub(deptList);
    }


}
