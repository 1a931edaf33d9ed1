/*
 * Delegates to a new MyPrimDeptCondParser with the same arguments and passes its values through
 * DynaCondParserHelper.getFixedDimValsContainsSub. The lookup and logging happen once, in the
 * delegate.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.common.model.FixedDimValue;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynaCondParserHelper;

public class MyPrimDeptWithSubCondParser implements IDynaCondParser {

    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        MyPrimDeptCondParser primDeptCondParser = new MyPrimDeptCondParser();
        List<FixedDimValue> dimValues = primDeptCondParser.parseDynaCond(propType, userId, customParam);
        return DynaCondParserHelper.getFixedDimValsContainsSub(dimValues);
    }
}
