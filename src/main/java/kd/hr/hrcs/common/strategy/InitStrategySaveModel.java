/*
 * What one strategy initialisation run works on: the orgs that get a new strategy, the incomplete
 * strategies with their missing business types, business type -> HR-BU orgs, the org models, the
 * existing strategies and the admin org rows.
 */
package kd.hr.hrcs.common.strategy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * All fields start null. Each setter returns this, so a run can be built in one chained
 * expression, e.g. new InitStrategySaveModel().setOrgTeamIds(ids).setLacks(lacks).
 */
public class InitStrategySaveModel {

    /**
     * A Set, so an org id added twice gives one new strategy entry, not two.
     */
    private Set<Long> orgTeamIds;
    /**
     * Keyed by a Long id, with a Set of the business type ids it lacks. A Set means a type listed
     * twice counts once.
     */
    private Map<Long, Set<Long>> lacks;
    /**
     * Each business type id maps to a List, which, unlike the Set above, keeps order and
     * duplicates as the caller supplied them.
     */
    private Map<Long, List<Long>> businessType2HRBu;
    /**
     * Stored by reference, so sorting or filtering the list elsewhere changes what this model
     * holds.
     */
    private List<InitStrategyOrgModel> initOrgModels;
    /**
     * existStrategys and adminOrgDetails are maps keyed by a Long id; a get for an id that is not
     * present returns null.
     */
    private Map<Long, DynamicObject> existStrategys;
    private Map<Long, DynamicObject> adminOrgDetails;

    public Set<Long> getOrgTeamIds() {
        return orgTeamIds;
    }

    /**
     * Returning this lets the calls be chained. The set is kept by reference, not copied.
     */
    public InitStrategySaveModel setOrgTeamIds(Set<Long> orgTeamIds) {
        this.orgTeamIds = orgTeamIds;
        return this;
    }

    public Map<Long, Set<Long>> getLacks() {
        return lacks;
    }

    public InitStrategySaveModel setLacks(Map<Long, Set<Long>> lacks) {
        this.lacks = lacks;
        return this;
    }

    public Map<Long, List<Long>> getBusinessType2HRBu() {
        return businessType2HRBu;
    }

    public InitStrategySaveModel setBusinessType2HRBu(Map<Long, List<Long>> businessType2HRBu) {
        this.businessType2HRBu = businessType2HRBu;
        return this;
    }

    public List<InitStrategyOrgModel> getInitOrgModels() {
        return initOrgModels;
    }

    public InitStrategySaveModel setInitOrgModels(List<InitStrategyOrgModel> initOrgModels) {
        this.initOrgModels = initOrgModels;
        return this;
    }

    public Map<Long, DynamicObject> getExistStrategys() {
        return existStrategys;
    }

    public InitStrategySaveModel setExistStrategys(Map<Long, DynamicObject> existStrategys) {
        this.existStrategys = existStrategys;
        return this;
    }

    public Map<Long, DynamicObject> getAdminOrgDetails() {
        return adminOrgDetails;
    }

    public InitStrategySaveModel setAdminOrgDetails(Map<Long, DynamicObject> adminOrgDetails) {
        this.adminOrgDetails = adminOrgDetails;
        return this;
    }
}
