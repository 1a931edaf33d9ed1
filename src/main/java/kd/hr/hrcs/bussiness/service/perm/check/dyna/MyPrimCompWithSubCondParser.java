/*
 * Delegates to a new MyPrimCompCondParser with the same arguments and passes its values through
 * DynaCondParserHelper.getFixedDimValsContainsSub. The lookup and logging happen only in the
 * delegate.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.common.model.FixedDimValue;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynaCondParserHelper;

public class MyPrimCompWithSubCondParser implements IDynaCondParser {

    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        MyPrimCompCondParser primCompCondParser = new MyPrimCompCondParser();
        List<FixedDimValue> dimValues = primCompCondParser.parseDynaCond(propType, userId, customParam);
        return DynaCondParserHelper.getFixedDimValsContainsSub(dimValues);
    }
}
