/*
 * Reads hrcs_dimension records for the permission checks. calCheckPropType decides whether each
 * dimension's values should be compared as "long" or "string". getDimIdByNumber maps a dimension
 * number to its id, with 0 meaning not found. getDimInfoById copies selected fields of one
 * dimension into a plain map.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class DimService {

    /**
     * Type rule: datasource "enum" gives "string" and "hrbu" gives "long", both compared
     * case-insensitively. Any other datasource uses the primary key of the entity named in
     * entitytype: a LongProp or IntegerProp key gives "long", any other key gives "string". Ids
     * with no matching row are simply left out of the result map.
     */
    public static Map<Long, String> calCheckPropType(Set<Long> dimIds) {

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject[] dimDynoArr = helper.queryOriginalArray("id,datasource,entitytype",
            new QFilter[]{new QFilter("id", "in", dimIds)});

        Map<Long, String> propTypeMap = Maps.newHashMapWithExpectedSize(dimDynoArr.length);
        for(DynamicObject dimDyno : dimDynoArr){
            Long dimId = dimDyno.getLong("id");
            String dataSource = dimDyno.getString("datasource");
            if (HRStringUtils.equalsIgnoreCase("enum", dataSource)) {
                propTypeMap.put(dimId, "string");
            } else if (HRStringUtils.equalsIgnoreCase("hrbu", dataSource)) {
                propTypeMap.put(dimId, "long");
            } else {
                // For example, a dimension whose entitytype is an entity with a long primary key
                // maps to "long".
                String entityNumber = dimDyno.getString("entitytype");
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                ISimpleProperty property = mainEntityType.getPrimaryKey();
                if (property instanceof LongProp  || property instanceof IntegerProp) {
                    propTypeMap.put(dimId, "long");
                } else {
                    propTypeMap.put(dimId, "string");
                }
            }
        }
        return propTypeMap;
    }

    /**
     * Returns 0L rather than null when no dimension has this number, so callers must test for 0.
     */
    public static Long getDimIdByNumber(String dimNumber){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject dimDyno = helper.queryOne("id", new QFilter[]{new QFilter("number", "=", dimNumber)});
        if(dimDyno != null ){
            return dimDyno.getLong("id");
        }
        return 0L;
    }

    /**
     * Returns an empty mutable map for an unknown id. Most keys match the queried field names, but
     * hrbu.id is stored under "bucafuncid", and entitytype holds the entity's number rather than
     * its id.
     */
    public static Map<String, Object> getDimInfoById(Long dimId){
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject dimDyna = dimHelper.queryOriginalOne(
                "id,number,name,enable,datasource,showtype,hrbu.id,entitytype.number",
                new QFilter[]{new QFilter("id", "=", dimId)});
        if(Objects.isNull(dimDyna)){
            return Maps.newHashMap();
        }
        Map<String, Object> dimInfoMap = Maps.newHashMapWithExpectedSize(16);
        dimInfoMap.put("id", dimDyna.getLong("id"));
        dimInfoMap.put("number", dimDyna.getString("number"));
        dimInfoMap.put("name", dimDyna.getString("name"));
        dimInfoMap.put("enable", dimDyna.getString("enable"));
        dimInfoMap.put("datasource", dimDyna.getString("datasource"));
        dimInfoMap.put("showtype", dimDyna.getString("showtype"));
        dimInfoMap.put("bucafuncid", dimDyna.getLong("hrbu.id"));
        dimInfoMap.put("entitytype", dimDyna.getString("entitytype.number"));
        return dimInfoMap;
    }
}
