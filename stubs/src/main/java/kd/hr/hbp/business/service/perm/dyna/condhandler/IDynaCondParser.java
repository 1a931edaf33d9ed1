/* Stand-in for the HR base layer: the plug-in interface of a dynamic dimension condition ("my depts", ...). */
package kd.hr.hbp.business.service.perm.dyna.condhandler;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.FixedDimValue;

public interface IDynaCondParser {

    List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam);
}
