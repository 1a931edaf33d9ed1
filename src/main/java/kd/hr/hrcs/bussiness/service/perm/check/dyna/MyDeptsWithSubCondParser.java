/*
 * Delegates to a new MyDeptsCondParser with unchanged arguments, then hands its values to
 * DynaCondParserHelper.getFixedDimValsContainsSub. The department lookup and its logging happen
 * once, inside the delegate.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.FixedDimValue;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynaCondParserHelper;

@ExcludeFromJacocoGeneratedReport
public class MyDeptsWithSubCondParser implements IDynaCondParser {
    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        MyDeptsCondParser myDeptsCondParser = new MyDeptsCondParser();
        List<FixedDimValue> dimValues = myDeptsCondParser.parseDynaCond(propType, userId, customParam);
        return DynaCondParserHelper.getFixedDimValsContainsSub(dimValues);
    }
}
