/*
 * Looks up release-info records on the hrcs_entityreleaseinfo entity by query entity number, and
 * also saves, deletes and creates blank ones. Numbers are matched against entity design metadata,
 * reached by direct SQL on the meta route, so that both old and new records are found. Old records
 * store the source query entity's number and new ones store the number of its child extension.
 * When both kinds exist, the extension's record is preferred. A few helpers read ids from other
 * entities (cts_querydynsourcelist, bos_formmeta) and tell whether a query entity inherits from
 * another.
 */
package kd.hr.hrcs.bussiness.service.multientity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.query.BosEsErrorCode;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 查询发布列表服务类
 */
public class EntityReleaseInfoService {
    private static String releaseInfoEntityName = "hrcs_entityreleaseinfo";
    /**
     * One helper bound to the release-info entity, shared by every method here that reads or
     * writes release records.
     */
    private static HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(releaseInfoEntityName);
    /**
     * 根据名称查询发布信息实体
     * @param queryEntityName 查询数据实体名称
     */
    public static DynamicObject getEntityReleaseInfoByName(String queryEntityName) {
        // queryentityname 可能是旧数据的源数据实体，或者是新数据的扩展数据实体。 这里需要兼容一下旧数据情况，旧数据的queryEntityName指向的源数据的number
        Map<String, String> srcAndExtNumMap = querySrcAndExtNum(queryEntityName);

        // The values hold the given number and, if one exists, its extension number, so a single
        // query finds either kind of record.
        QFilter filterQueryEntityName = new QFilter("queryentityname", "in", srcAndExtNumMap.values());

        DynamicObject[] dyReleaseInfoList = serviceHelper.query("queryentityname,modifytime,datasourcetype,ksqlquerytype,ksqluseunion,bizapplytype",
                new QFilter[]{filterQueryEntityName});

        if (dyReleaseInfoList == null || dyReleaseInfoList.length == 0) {
            return null;
        } else if (dyReleaseInfoList.length > 1) {
            DynamicObject dynamicObject = Arrays.stream(dyReleaseInfoList)
                    .filter(
                            dyo -> dyo.get("queryentityname").equals(srcAndExtNumMap.get("extnum"))
                    ).findFirst().orElse(null);

            if (dynamicObject == null) {
                throw new KDException(BosEsErrorCode.esException, "Query entity name: ("+queryEntityName+"),release infomation data has more than 1 row!");
            } else {
                return dynamicObject;
            }

        } else {
            return dyReleaseInfoList[0];
        }
    }

    /**
     * 批量根据查询数据实体的标识，查询数据实体标识与源数据实体的Map
     */
    public static Map<String, String> queryQueryExtSourceMap(Set<String> queryEntityNumberList) {
        // Returning early also keeps the SQL from being built with an empty in() list.
        if (queryEntityNumberList == null || queryEntityNumberList.isEmpty()) {
            return new HashMap<>();
        }
        String entityMetaQuerySql = "select source.fnumber srcnum, ext.fnumber extnum\n" +
                "from t_meta_entitydesign source\n" +
                "         left join t_meta_entitydesign ext on source.fid = ext.fparentid\n" +
                "where ext.fmodeltype = 'QueryListModel'\n" +
                "  and ext.fnumber in("+queryEntityNumberList.stream().map(obj -> "?").collect(Collectors.joining(","))+") ";
        Map<String, String> rstMap = new HashMap<>(queryEntityNumberList.size());
        HRDBUtil.query(DBRoute.meta, entityMetaQuerySql, queryEntityNumberList.toArray(), resultSet -> {
           while (resultSet.next()) {
               String srcnum = resultSet.getString("srcnum");
               String extnum = resultSet.getString("extnum");
               if (HRStringUtils.isNotEmpty(extnum) && HRStringUtils.isNotEmpty(srcnum)) {
                   // Keyed by extension number with the source number as value. Numbers that have
                   // no QueryListModel row with a parent get no entry.
                   rstMap.put(extnum, srcnum);
               }
           }
           return null;
        });

        return rstMap;
    }

    /**
     * 查询查询实体名称的扩展实体编码，源实体编码
     */
    private static Map<String, String> querySrcAndExtNum(String queryEntityNumber) {
        String entityMetaQuerySql = "select source.fnumber srcnum, ext.fnumber extnum\n" +
                "from t_meta_entitydesign source\n" +
                "         left join t_meta_entitydesign ext on source.fid = ext.fparentid\n" +
                "where source.fmodeltype = 'QueryListModel'\n" +
                "  and source.fnumber = ? ";
        Map<String, String> rstMap = new HashMap<>(2);
        rstMap.put("srcnum", queryEntityNumber);
        HRDBUtil.query(DBRoute.meta, entityMetaQuerySql, new Object[]{queryEntityNumber}, resultSet -> {
            if (resultSet.next()) {
                String extnum = resultSet.getString("extnum");
                // The left join yields a null ext number when the source has no child, and that
                // case must not add a key.
                if (HRStringUtils.isNotEmpty(extnum)) {
                    rstMap.put("extnum", extnum);
                }
            }
            return null;
        });
        return rstMap;
    }

    /**
     * 根据名称查询发布信息实体
     */
    public static DynamicObject[] getEntityReleaseInfoListByName(List<String> listQueryEntityName) {

        // No source or extension lookup is done here, so only records stored under exactly these
        // names are found.
        QFilter filterQueryEntityName = new QFilter("queryentityname", "in", listQueryEntityName);

        DynamicObject[] dyReleaseInfoList = serviceHelper.query("queryentityname,modifytime,datasourcetype,ksqlquerytype,ksqluseunion,bizapplytype",
                new QFilter[]{filterQueryEntityName});

        return dyReleaseInfoList;
    }

    /**
     * 保存数据
     */
    public static Object saveOne(DynamicObject dobj) {
      return  serviceHelper.saveOne(dobj);
    }

    /**
     * 删除数据
     */
    public static void deleteByEntityNumber(String number) {
        // Removes every release record with this name, not just one.
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("queryentityname","=", number)});
    }

    /**
     * 创建动态对象
     */
    public static DynamicObject generateEmptyDynamicObject() {
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        // Defaults that new release records start with before callers fill in the rest.
        dynamicObject.set("ksqlquerytype", "SQLQUERY");
        dynamicObject.set("ksqluseunion", Boolean.TRUE);
        return dynamicObject;
    }

    /**
     * 根据数据应用类型查询查询数据实体
     */
    public static List<String> findQueryentitynameByBizapplytype(String bizapplytype) {
        DynamicObjectCollection objects = serviceHelper.queryOriginalCollection("queryentityname",
                new QFilter[]{new QFilter("bizapplytype","=",bizapplytype)});
        // Returns the stored query entity names as plain strings, in row order.
        return objects.stream().map(de->de.getString("queryentityname")).collect(Collectors.toList());
    }

    /**
     * 根据编码查询查询实体标识
     */
    public static List<String> findQueryentityIdByNumber(List<String> numbers) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("cts_querydynsourcelist");
        DynamicObjectCollection collection = helper.queryOriginalCollection("id",new QFilter[]{new QFilter("number","in",numbers)});
        // Ids are turned into strings, so callers compare them as text.
        return collection.stream().map(de->de.getString("id")).collect(Collectors.toList());
    }

    /**
     * 获取继承的查询实体标识
     */
    public static List<String> findExtentQueryentityId() {
        QFilter[] qFilters = {new QFilter("modeltype", "=", "QueryListModel"),new QFilter("inheritpath", "!="," ")};
        DynamicObject[] collection = BusinessDataServiceHelper.load("bos_formmeta", "id", qFilters);
        // Inherited QueryListModel forms are picked by an inheritpath that is not a single space.
        return Arrays.asList(collection).stream().map(de->de.getString("id")).collect(Collectors.toList());
    }

    /**
     * 判断实体是否继承
     */
    public static boolean isExtentQueryentity(String id) {
        QFilter[] qFilters = {new QFilter("id", "=", id)};
        DynamicObject[] collection = BusinessDataServiceHelper.load("bos_formmeta", "id,inheritpath", qFilters);
        // Only the first loaded form is checked. A non-empty inheritpath marks the entity as
        // inherited.
        if (collection.length > 0 && StringUtils.isNotEmpty(collection[0].getString("inheritpath"))) {
            return true;
        }
        return false;
    }
}
