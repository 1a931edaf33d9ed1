/*
 * Reads assignment and operation records of activity instances from the record entity. Each query
 * builds a fresh HRBaseServiceHelper. The array results are wrapped into a DynamicObjectCollection
 * by arrToColl. When the caller gives no field list, the PROPERTIES_REC default is used.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.activity.exception.ActivityErrorCode;

public class ActivityInsOPRecServiceHelper {

    private final static String ENTITYNAME_REC = "hrcs_actassignrec";

    /**
     * Default field list, used when the caller passes no selection and always by
     * getActivityInsOPRecByInsId; it includes picture and head-sculpture sub-fields of the creator
     * and of both handler fields.
     */
    private static final String PROPERTIES_REC = "creator,creator.picturefield,creator.headsculpture," +
            "activityins,assigntype,createtime,auditmessage,description,mulhandlerori,mulhandler,"+
            "mulhandlerori.picturefield,mulhandlerori.headsculpture," +
            "mulhandler.picturefield,mulhandler.headsculpture";

    public static DynamicObjectCollection getActivityInsOPRecColl(final String selectProperties, final QFilter filters, final String orderBy, final int top){
        return arrToColl(getActivityInsOPRecArr(selectProperties,filters,orderBy,top));
    }
    /**
     * The filter is wrapped in a one-element array, so the caller must combine any conditions into
     * a single QFilter beforehand.
     */
    public static DynamicObject[] getActivityInsOPRecArr(final String selectProperties, final QFilter filters, final String orderBy, final int top){
        final HRBaseServiceHelper activityInsHelper = new HRBaseServiceHelper(ENTITYNAME_REC);
        String selector = getSelector(selectProperties);
        return activityInsHelper.query(selector, new QFilter[]{filters}, orderBy, top);
    }

    public static DynamicObjectCollection getActivityInsOPRecByInsId(Long actInsId) {
        // Rejects both a null id and 0 with the same business error; the null check must come
        // first because the comparison unboxes the Long.
        if (actInsId == null || actInsId == 0) {
            throw new KDBizException(ActivityErrorCode.paramsInsIdCannotBeNull());
        }
        // An "in" filter with a single value, so it matches records bound to exactly this
        // instance.
        QFilter binInsFilter = new QFilter("activityins", "in", actInsId);
        QFilter[] filters = new QFilter[]{binInsFilter};
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITYNAME_REC);
        DynamicObject[] dyArr = helper.query(PROPERTIES_REC,filters);
        return arrToColl(dyArr);
    }

    public static List<Long> getActivityInsOPRecIdsByInsId(Long actInsId) {
        if (actInsId == null || actInsId == 0) {
            throw new KDBizException(ActivityErrorCode.paramsInsIdCannotBeNull());
        }
        QFilter binInsFilter = new QFilter("activityins", "in", actInsId);
        QFilter[] filters = new QFilter[]{binInsFilter};
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITYNAME_REC);
        DynamicObject[] dyArr = helper.query("id",filters);
        // The list is presized to the row count, and each primary key is cast to Long.
        return Arrays.stream(dyArr)
                .map(dynamicObject -> (Long)dynamicObject.getPkValue())
                .collect(Collectors.toCollection(() -> new ArrayList<>(dyArr.length)));
    }

    private static String getSelector(String selectProperties) {
        String selector = PROPERTIES_REC;
        // An empty or null selection falls back to PROPERTIES_REC; any other text replaces it
        // entirely rather than adding to it.
        if (StringUtils.isNotEmpty(selectProperties)) {
            selector = selectProperties;
        }
        return selector;
    }

    /**
     * Copies every element of the query array into a new collection; an empty array gives an empty
     * collection.
     */
    private static DynamicObjectCollection arrToColl(DynamicObject[] dynArr){
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        dyColl.addAll(Arrays.asList(dynArr));
        return dyColl;
    }
}
