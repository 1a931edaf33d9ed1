/*
 * Stand-in for the HR base layer: the data range of an assignment (per business-unit function, data rules, base-data rules, field permissions).
 */
package kd.hr.hbp.common.model.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PermDataRangeParam implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Map<Long, UserBucaPermDataParam> bucaPermData = new LinkedHashMap<>();
    private List<EntityDataRuleParam> dataRuleParams = new ArrayList<>();
    private List<EntityBdDataRuleParam> bdDataRuleParams = new ArrayList<>();
    private List<EntityFieldPermParam> fieldPermParams = new ArrayList<>();

    public PermDataRangeParam() {
    }

    public PermDataRangeParam(Map<Long, UserBucaPermDataParam> bucaPermData, List<EntityDataRuleParam> dataRuleParams, List<EntityBdDataRuleParam> bdDataRuleParams, List<EntityFieldPermParam> fieldPermParams) {
        this.bucaPermData = bucaPermData;
        this.dataRuleParams = dataRuleParams;
        this.bdDataRuleParams = bdDataRuleParams;
        this.fieldPermParams = fieldPermParams;
    }

    public Map<Long, UserBucaPermDataParam> getBucaPermData() {
        return bucaPermData;
    }

    public void setBucaPermData(Map<Long, UserBucaPermDataParam> bucaPermData) {
        this.bucaPermData = bucaPermData;
    }

    public List<EntityDataRuleParam> getDataRuleParams() {
        return dataRuleParams;
    }

    public void setDataRuleParams(List<EntityDataRuleParam> dataRuleParams) {
        this.dataRuleParams = dataRuleParams;
    }

    public List<EntityBdDataRuleParam> getBdDataRuleParams() {
        return bdDataRuleParams;
    }

    public void setBdDataRuleParams(List<EntityBdDataRuleParam> bdDataRuleParams) {
        this.bdDataRuleParams = bdDataRuleParams;
    }

    public List<EntityFieldPermParam> getFieldPermParams() {
        return fieldPermParams;
    }

    public void setFieldPermParams(List<EntityFieldPermParam> fieldPermParams) {
        this.fieldPermParams = fieldPermParams;
    }
}
