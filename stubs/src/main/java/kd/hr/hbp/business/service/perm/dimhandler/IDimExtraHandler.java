/* Stand-in for the HR base layer: a hook that reworks a dimension's permission filter. */
package kd.hr.hbp.business.service.perm.dimhandler;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface IDimExtraHandler {

    QFilter handleQFilter(QFilter filter, Map<String, Object> customParam);
}
