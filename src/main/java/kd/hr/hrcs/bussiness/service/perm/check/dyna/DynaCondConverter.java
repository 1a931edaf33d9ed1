/*
 * Replaces dynamic-condition dimension values in data-permission structures with the fixed values
 * they resolve to for one user. getDynaCondMap loads every condition definition once into an
 * id-keyed map, and that map is passed to the convert methods. Each convert method walks its
 * structure and hands every value list to dimValues2Fixeds, which resolves each dynamic entry
 * through a parser loaded by class name or called as a microservice. dimDynaCondConvert and
 * groupDynaCondConvert rewrite the given map in place, while groupDynaCondConvertClone builds new
 * maps and groups. hasDynaCondInGroup reports whether any conversion is needed at all.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.FixedDimValue;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;

@ExcludeFromJacocoGeneratedReport
public class DynaCondConverter {

    private static final Log LOGGER = LogFactory.getLog(DynaCondConverter.class);

    /**
     * Replaces each value list in place through Map.Entry.setValue, so the caller's map keeps its
     * keys but holds new lists. The same dimPropType is used for every entry. A null or empty map
     * returns without doing anything.
     */
    public static void dimDynaCondConvert(Long userId, Map<?, List<DimValue>> dimValueMap, String dimPropType ,Map<Long, DynamicObject> dynaCondMap) {
        if (CollectionUtils.isEmpty(dimValueMap)) {
            return;
        }
        for (Map.Entry<?, List<DimValue>> dimValueEntry : dimValueMap.entrySet()) {
            List<DimValue> dimValues = dimValueEntry.getValue();
            List<DimValue> fixedDimValuesResult = dimValues2Fixeds(userId, dimValues, dimPropType, dynaCondMap);
            dimValueEntry.setValue(fixedDimValuesResult);
        }
    }

    /**
     * Leaves the caller's groups and maps unmodified and returns a new map of new DimValueGroup
     * objects, although static DimValue entries are the same instances in both. The property type
     * is looked up per dimension id, so a dimension missing from dimPropTypeMap reaches the parser
     * with a null type. A null or empty input is returned as is.
     */
    public static Map<?, List<DimValueGroup>> groupDynaCondConvertClone(Long userId, Map<?, List<DimValueGroup>> dimGroupMap, Map<Long,String> dimPropTypeMap ,Map<Long, DynamicObject> dynaCondMap) {
        if (CollectionUtils.isEmpty(dimGroupMap)) {
            return dimGroupMap;
        }

        Map<Object, List<DimValueGroup>> resultMap = Maps.newHashMapWithExpectedSize(dimGroupMap.size());

        for (Map.Entry<?, List<DimValueGroup>> entry : dimGroupMap.entrySet()) {
            List<DimValueGroup> groupList = entry.getValue();
            List<DimValueGroup> resultGroupList = Lists.newArrayListWithExpectedSize(groupList.size());
            for (DimValueGroup group : groupList) {
                // Only the converted dimValuesMap is set on the new group; nothing else is copied
                // from the source group.
                DimValueGroup resultGroup = new DimValueGroup();
                Map<Long, List<DimValue>> dimValuesMap = group.getDimValuesMap();
                Map<Long, List<DimValue>> resultDimValuesMap = Maps.newHashMapWithExpectedSize(dimValuesMap.size());
                for (Map.Entry<Long, List<DimValue>> dimValuesEntry : dimValuesMap.entrySet()) {
                    Long dimId = dimValuesEntry.getKey();
                    String propType = dimPropTypeMap.get(dimId);
                    List<DimValue> dimValues = dimValuesEntry.getValue();
                    List<DimValue> fixedDimValuesResult = dimValues2Fixeds(userId, dimValues, propType, dynaCondMap);
                    resultDimValuesMap.put(dimId, fixedDimValuesResult);
                }
                resultGroup.setDimValuesMap(resultDimValuesMap);
                resultGroupList.add(resultGroup);
            }
            resultMap.put(entry.getKey(), resultGroupList);
        }

        return resultMap;
    }


    /**
     * Uses the same traversal as groupDynaCondConvertClone, but replaces each dimension's list in
     * place. It returns the very map it received, so the change is visible through either
     * reference.
     */
    public static Map<?, List<DimValueGroup>> groupDynaCondConvert(Long userId, Map<?, List<DimValueGroup>> dimGroupMap, Map<Long,String> dimPropTypeMap ,Map<Long, DynamicObject> dynaCondMap) {
        if (CollectionUtils.isEmpty(dimGroupMap)) {
            return dimGroupMap;
        }
        for (Map.Entry<?, List<DimValueGroup>> entry : dimGroupMap.entrySet()) {
            List<DimValueGroup> groupList = entry.getValue();
            for (DimValueGroup group : groupList) {
                Map<Long, List<DimValue>> dimValuesMap = group.getDimValuesMap();
                for (Map.Entry<Long, List<DimValue>> dimValuesEntry : dimValuesMap.entrySet()) {
                    Long dimId = dimValuesEntry.getKey();
                    String propType = dimPropTypeMap.get(dimId);
                    List<DimValue> dimValues = dimValuesEntry.getValue();
                    List<DimValue> fixedDimValuesResult = dimValues2Fixeds(userId, dimValues, propType, dynaCondMap);
                    dimValuesEntry.setValue(fixedDimValuesResult);
                }
            }
        }
        return dimGroupMap;
    }


    public static Map<Long, DynamicObject> getDynaCondMap() {

        HRBaseServiceHelper dynaCondHelper = new HRBaseServiceHelper("hrcs_dynacond");

        // The empty filter array applies no condition, so every definition is loaded. The selected
        // fields include all that dimValues2Fixeds reads.
        QFilter[] filters = new QFilter[]{};
        DynamicObjectCollection dynaCondColl = dynaCondHelper.queryOriginalCollection("id," +
                "number,parsertype,parserclass,mserviceapp.number,mserviceapp.isv," +
                "mserviceapp.bizcloud.number,mserviceclass", filters);
        Map<Long, DynamicObject> dynaCondMap = Maps.newHashMapWithExpectedSize(dynaCondColl.size());

        for (DynamicObject dynaCondDyna : dynaCondColl) {
            // Keyed by id to match DimValue.getDynaCondId; if an id repeats, the last row wins.
            dynaCondMap.put(dynaCondDyna.getLong("id"), dynaCondDyna);
        }

        return dynaCondMap;
    }


    /**
     * Returns a new list, in input order, where static entries pass through unchanged and each
     * dynamic entry becomes zero or more resolved values. For example, [static A, dynamic D] where
     * D yields departments 10 and 11 gives [A, 10, 11]. A dynamic entry contributes nothing if its
     * definition is missing, its parser type is neither "1" nor "2", its parser returns nothing,
     * or its resolution throws.
     */
    public static List<DimValue> dimValues2Fixeds(Long userId, List<DimValue> dimValues, String dimPropType, Map<Long, DynamicObject> dynaCondMap) {
        List<DimValue> fixedDimValuesResult = Lists.newArrayListWithExpectedSize(16);

        for (DimValue dimValue : dimValues) {
            // valType "2": dynamic condition, resolved into fixed values
            if (HRStringUtils.equals(dimValue.getValType(), "2")) {

                try {
                    DynamicObject dynaCondDyna = dynaCondMap.get(dimValue.getDynaCondId());
                    // A missing definition is logged, and the entry is dropped rather than kept as
                    // dynamic.
                    if (dynaCondDyna == null) {
                        LOGGER.error("HRDataPermService dynaCondConvert error.dynaCond DynamicObject not exist,id:{}", dimValue.getDynaCondId());
                        continue;
                    }

                    String parserType = dynaCondDyna.getString("parsertype");
                    List<FixedDimValue> fixedDimValues = Lists.newArrayListWithExpectedSize(16);

                    // parserType "1": parser class instantiated locally; "2": parser called as a microservice
                    if (HRStringUtils.equals(parserType, "1")) {
                        // A new parser is created by reflection for every dynamic entry, and
                        // customParam is always an empty map.
                        @SuppressWarnings("unchecked")
                        Class<IDynaCondParser> serviceClass = (Class<IDynaCondParser>) Class.forName(dynaCondDyna.getString("parserclass"));
                        IDynaCondParser dynaCondParser = serviceClass.newInstance();
                        fixedDimValues = dynaCondParser.parseDynaCond(dimPropType, userId, Maps.newHashMap());

                    } else if (HRStringUtils.equals(parserType, "2")) {
                        String appNum = dynaCondDyna.getString("mserviceapp.number");
                        String isvNum = dynaCondDyna.getString("mserviceapp.isv");
                        // toLowerCase throws if the cloud number is null; the catch below turns
                        // that into a logged skip of this entry.
                        String cloudNum = dynaCondDyna.getString("mserviceapp.bizcloud.number").toLowerCase();
                        String mserviceClass = dynaCondDyna.getString("mserviceclass");

                        // One fixed ISV number selects invokeBizService, and every other ISV uses
                        // invokeService, with the same method name and arguments.
                        if ("kingdee".equals(isvNum)) {
                            fixedDimValues = (List<FixedDimValue>) HRMServiceHelper.invokeBizService(cloudNum, appNum,
                                    mserviceClass, "parseDynaCond", new Object[]{dimPropType, userId, Maps.newHashMap()});
                        } else {
                            fixedDimValues = (List<FixedDimValue>) HRMServiceHelper.invokeService(cloudNum, appNum,
                                    mserviceClass, "parseDynaCond", new Object[]{dimPropType, userId, Maps.newHashMap()});
                        }
                    }
                    if (!CollectionUtils.isEmpty(fixedDimValues)) {
                        for (FixedDimValue fixedDimValue : fixedDimValues) {
                            // Each resolved value is stamped with the source entry's
                            // structProjectId, overwriting whatever the parser set, before it is
                            // converted.
                            fixedDimValue.setStructProjectId(dimValue.getStructProjectId());
                            fixedDimValuesResult.add(toDimVal(fixedDimValue));

                        }
                    }

                } catch (Exception ex) {
                    // Catching per entry keeps one failing condition from stopping the rest of the
                    // list.
                    LOGGER.error("HRDataPermService dynaCondConvert error:{}", dimValue.getDynaCondId(), ex);
                }

            } else {
                fixedDimValuesResult.add(dimValue);
            }

        }
        return fixedDimValuesResult;
    }

    /**
     * Produces a static value (valType "1", dynaCondId 0, all and empty false). A converted list
     * therefore no longer registers in hasDynaCond, and a second conversion pass leaves it
     * unchanged.
     */
    private static DimValue toDimVal(FixedDimValue fixedDimValue) {
        DimValue newDimValue = new DimValue();
        newDimValue.setAll(false);
        newDimValue.setDimVal(fixedDimValue.getValue());
        newDimValue.setContainsSub(fixedDimValue.isContainsSub());
        newDimValue.setStructProjectId(fixedDimValue.getStructProjectId());
        newDimValue.setEmpty(false);
        newDimValue.setValType("1");
        newDimValue.setDynaCondId(0L);
        return newDimValue;
    }


    /**
     * Returns true at the first entry with valType "2"; an empty list gives false.
     */
    private static boolean hasDynaCond(List<DimValue> dimValues) {
        for (DimValue dimValue : dimValues) {
            if (HRStringUtils.equals(dimValue.getValType(), "2")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks every group and dimension list and stops at the first dynamic entry. A null or empty
     * map gives false, so getDynaCondMap and the conversion can be skipped when nothing is
     * dynamic.
     */
    public static boolean hasDynaCondInGroup(Map<?, List<DimValueGroup>> dimGroupMap) {
        if (CollectionUtils.isEmpty(dimGroupMap)) {
            return false;
        }
        for (Map.Entry<?, List<DimValueGroup>> entry : dimGroupMap.entrySet()) {
            List<DimValueGroup> groupList = entry.getValue();
            for (DimValueGroup group : groupList) {
                Map<Long, List<DimValue>> dimValuesMap = group.getDimValuesMap();
                for (Map.Entry<Long, List<DimValue>> dimValuesEntry : dimValuesMap.entrySet()) {
                    List<DimValue> valList = dimValuesEntry.getValue();
                    if (hasDynaCond(valList)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


}
