/*
 * Resolves a dynamic condition into the company ids from PersonQueryServiceHelper.getCompanyList
 * called with true, converted by DynaCondParserHelper.getFixedDimValsNoSub. That flag is the only
 * difference from MyCompanysCondParser. propType and customParam are ignored, and the user id and
 * list are logged.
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

public class MyPrimCompCondParser implements IDynaCondParser {
    private static final Log LOGGER = LogFactory.getLog(MyPrimCompCondParser.class);

    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        LOGGER.info("MyPrimCompCondParser_userId:{}",userId);
        List<Long> companyList = PersonQueryServiceHelper.getCompanyList(userId,true);
        LOGGER.info("MyPrimCompCondParser_companyList:{}",companyList);
        return DynaCondParserHelper.getFixedDimValsNoSub(companyList);
    }
}
