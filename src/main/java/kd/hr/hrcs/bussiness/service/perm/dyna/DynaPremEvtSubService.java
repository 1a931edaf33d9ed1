/*
 * Collects the ids listed in the conditions of event subscriptions that run DynaPermEventPlugin
 * through executePlugin on the hpfs_chgrecord.effect event. queryChgRecordEffEventIds loads each
 * matching subscription's realcondition JSON and passes it to parseExpr, which walks the
 * entryentity array. entityJsonObjParse keeps only entries whose paramnumber is
 * model.chgcategory.id and adds every value id to one shared set.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class DynaPremEvtSubService {

    private static final String serviceNumber = "executePlugin";

    private static final String eventNumber = "hpfs_chgrecord.effect";

    /**
     * The surrounding % wildcards make the like filter match any serviceconfig that contains the
     * quoted plugin class name anywhere in it.
     */
    private static final String serviceConfig = "%\"kd.hr.hrcs.bussiness.service.perm.dyna.event.DynaPermEventPlugin\"%";

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Set<String> paramNumberSet = new HashSet<>();

    static {
        paramNumberSet.add("model.chgcategory.id");
    }

    public static Set<Long> queryChgRecordEffEventIds() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("evt_subscription");
        QFilter[] qFilters = new QFilter[]{
                new QFilter("eventnumber", "=", eventNumber),
                new QFilter("servicenumber", "=", serviceNumber),
                new QFilter("serviceconfig", "like", serviceConfig),
        };
        DynamicObject[] dyoArr = serviceHelper.queryOriginalArray("realcondition", qFilters);

        // The set removes ids repeated across subscriptions, and it stays empty when no
        // subscription matches.
        Set<Long> eventIdSet = new HashSet<>(dyoArr.length);
        for (DynamicObject dyo : dyoArr) {
            String realCondition = dyo.getString("realcondition");
            if (HRStringUtils.isEmpty(realCondition)) {
                continue;
            }
            parseExpr(realCondition, eventIdSet);
        }

        return eventIdSet;
    }

    private static void parseExpr(String realCondition, Set<Long> eventIdSet) {
        JSONObject jsonObject = JSONObject.parseObject(realCondition);
        if (jsonObject == null) {
            return;
        }
        JSONArray jsonArray = jsonObject.getJSONArray("entryentity");
        if (jsonArray == null || jsonArray.isEmpty()) {
            return;
        }
        for (Object entityObj : jsonArray) {
            // Each element is cast to JSONObject, so a non-object element throws
            // ClassCastException.
            entityJsonObjParse(eventIdSet, (JSONObject) entityObj);
        }
    }

    private static void entityJsonObjParse(Set<Long> eventIdSet, JSONObject entityJsonObj) {
        String paramNumber = entityJsonObj.getString("paramnumber");
        if (!paramNumberSet.contains(paramNumber)) {
            return;
        }
        JSONArray valueArr = entityJsonObj.getJSONArray("value");
        if (valueArr == null || valueArr.isEmpty()) {
            return;
        }
        for (Object valueObj : valueArr) {
            JSONObject valueJsonObj = (JSONObject) valueObj;
            // fastjson's getLongValue yields 0 when the key is absent. For example, {"value":123}
            // adds 123, and {} adds 0.
            Long value = valueJsonObj.getLongValue("value");
            eventIdSet.add(value);
        }
    }

}
