/*
 * Resolves a dynamic condition into the company ids from PersonQueryServiceHelper.getCompanyList
 * for the user, converted by DynaCondParserHelper.getFixedDimValsNoSub. propType and customParam
 * play no part, and the user id and the returned list are logged at info level.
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
public class MyCompanysCondParser implements IDynaCondParser {
    private static final Log LOGGER = LogFactory.getLog(MyCompanysCondParser.class);

    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        LOGGER.info("MyCompanysCondParser_userId:{}",userId);
        // Uses the one-argument overload, whereas MyPrimCompCondParser calls the two-argument form
        // with true.
        List<Long> companyList = PersonQueryServiceHelper.getCompanyList(userId);
        LOGGER.info("MyCompanysCondParser_companyList:{}",companyList);
        return DynaCondParserHelper.getFixedDimValsNoSub(companyList);
    }


}
