/*
 * Permission-log model: an entity-control record before a change, with the role dimension ranges it affects.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one entity number, the rows as they were before, the role dimension ranges affected and a
 * log type; nothing here compares the rows or fills the lists.
 */
public class EntityCtrlModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNum;
    private List<EntityCtrlEntryRowModel> beforeEntryRows;
    private List<DimRoleInfoModel> effectDimRoleList;
    /**
     * Boxed Long that stays null unless setLogType is called, so readers must check for null
     * before unboxing.
     */
    private Long logType;

    public EntityCtrlModel() {
    }

    /**
     * Only entityNum is set; beforeEntryRows, effectDimRoleList and logType stay null until their
     * setters are called.
     */
    public EntityCtrlModel(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    /**
     * Returns the stored list reference, which may be null, and does not copy it.
     */
    public List<EntityCtrlEntryRowModel> getBeforeEntryRows() {
        return beforeEntryRows;
    }

    public void setBeforeEntryRows(List<EntityCtrlEntryRowModel> beforeEntryRows) {
        this.beforeEntryRows = beforeEntryRows;
    }

    public List<DimRoleInfoModel> getEffectDimRoleList() {
        return effectDimRoleList;
    }

    public void setEffectDimRoleList(List<DimRoleInfoModel> effectDimRoleList) {
        this.effectDimRoleList = effectDimRoleList;
    }

    public Long getLogType() {
        return logType;
    }

    public void setLogType(Long logType) {
        this.logType = logType;
    }
}
