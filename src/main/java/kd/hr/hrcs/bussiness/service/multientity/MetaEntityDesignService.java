/*
 * Resolves a query entity number to its design id through direct SQL on the meta route, and
 * returns null unless exactly one enabled QueryListModel design matches.
 */
package kd.hr.hrcs.bussiness.service.multientity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDBUtil;

public class MetaEntityDesignService {
    /**
     * 根据查询实体获取实体标识ID
     *
     * @param entityName 实体编码
     */
    public static String getEntityIdByEntityName(String entityName) {
        StringBuilder sql = new StringBuilder("SELECT FID as FID ");
        sql.append("FROM t_meta_entitydesign ");
        sql.append("WHERE fmodeltype='QueryListModel' and fenabled='1' and fnumber = ? ");
        List<String> listEntityId = new ArrayList<String>();
        HRDBUtil.query(DBRoute.meta, sql.toString(), new Object[]{entityName}, rs -> {
            while (rs.next()) {
                listEntityId.add(rs.getString("FID"));
            }
            return null;
        });
        // Zero matches and duplicate matches are treated the same, and both give null.
        if (!CollectionUtils.isEmpty(listEntityId) && listEntityId.size() == 1) {
            return listEntityId.get(0);
        }
        return null;
    }
}
