/*
 * Permission-log model: one field permission of an entity (ban view / ban edit), with its earlier state.
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * Holds four flags (view, edit, beforeView, beforeEdit) that all default to false; nothing in the
 * class derives one from another.
 */
public class FieldPermLogModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNum;
    private String fieldNumber;
    private String fieldName;
    private boolean view;
    private boolean edit;
    /**
     * Neither constructor sets beforeView or beforeEdit, so an instance built with the
     * six-argument constructor alone reports false for both.
     */
    private boolean beforeView;
    /**
     * Because it defaults to false, a model whose earlier state was never filled looks the same as
     * one whose earlier edit flag really was false.
     */
    private boolean beforeEdit;

    public FieldPermLogModel() {
    }

    /**
     * Sets the current state only; the before flags must be set through their setters if the
     * change is to be compared.
     */
    public FieldPermLogModel(String appId, String entityNum, String fieldNumber, String fieldName, boolean view, boolean edit) {
        this.appId = appId;
        this.entityNum = entityNum;
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.view = view;
        this.edit = edit;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Named with a get prefix, so bean-style tools expose the property as view.
     */
    public boolean getView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public boolean getEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    /**
     * Reads false until setBeforeView is called, whatever the current view flag is.
     */
    public boolean getBeforeView() {
        return beforeView;
    }

    public void setBeforeView(boolean beforeView) {
        this.beforeView = beforeView;
    }

    public boolean getBeforeEdit() {
        return beforeEdit;
    }

    public void setBeforeEdit(boolean beforeEdit) {
        this.beforeEdit = beforeEdit;
    }
}
