/*
 * Stand-in for the HR base layer's position-F7 rework of a dimension filter: the stand-in keeps the
 * filter as the project built it (customParam "hr_dataperm_dimmap_key" names the position's org
 * field it was built on).
 */
package kd.hr.hbp.business.service.perm.dimhandler;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class PositionDimFilterHandler implements IDimExtraHandler {

    @Override
    public QFilter handleQFilter(QFilter filter, Map<String, Object> customParam) {
        return filter;
    }
}
