package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.common.model.FixedDimValue;

/** A dynamic-condition parser plug-in of the host's part: "the values named like the user" (the user id itself). */
public class UserIdCondParser implements IDynaCondParser {

    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        return Collections.singletonList(new FixedDimValue(String.valueOf(userId)));
    }
}
