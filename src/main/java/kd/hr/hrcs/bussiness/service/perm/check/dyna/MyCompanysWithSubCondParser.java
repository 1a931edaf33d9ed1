/*
 * Runs MyCompanysCondParser on a new instance with the same arguments and passes its values to
 * DynaCondParserHelper.getFixedDimValsContainsSub. The company lookup is therefore done and logged
 * only once, by the delegate.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.FixedDimValue;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynaCondParserHelper;

@ExcludeFromJacocoGeneratedReport
public class MyCompanysWithSubCondParser implements IDynaCondParser {

    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        MyCompanysCondParser myCompanysCondParser = new MyCompanysCondParser();
        List<FixedDimValue> dimValues = myCompanysCondParser.parseDynaCond(propType, userId, customParam);
        return DynaCondParserHelper.getFixedDimValsContainsSub(dimValues);
    }
}
