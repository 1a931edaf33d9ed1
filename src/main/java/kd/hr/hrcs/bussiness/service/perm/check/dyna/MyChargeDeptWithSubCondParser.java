/*
 * Resolves the same departments as MyChargeDeptCondParser by running it on a fresh instance, then
 * passes its values through DynaCondParserHelper.getFixedDimValsContainsSub. All arguments are
 * forwarded unchanged, so the lookup and its logging happen once, inside the delegate.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.common.model.FixedDimValue;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynaCondParserHelper;

public class MyChargeDeptWithSubCondParser implements IDynaCondParser {

    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        MyChargeDeptCondParser myChargeDeptCondParser = new MyChargeDeptCondParser();
        List<FixedDimValue> dimValues = myChargeDeptCondParser.parseDynaCond(propType, userId, customParam);
        return DynaCondParserHelper.getFixedDimValsContainsSub(dimValues);
    }
}
