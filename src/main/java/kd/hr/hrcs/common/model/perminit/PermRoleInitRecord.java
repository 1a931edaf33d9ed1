/*
 * The role-init workbook as models, one list per sheet, with the roles that failed parsing.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every list and the set start empty, so a getter returns null only if a setter was called with
 * null.
 */
public class PermRoleInitRecord {

    private Long id;
    /**
     * The lists are created up front, so a parser can add rows through the getters without ever
     * calling a setter.
     */
    private List<RoleInitModel> roleInitModelList = new ArrayList<>();
    private List<FunctionItemInitModel> functionItemInitModelList = new ArrayList<>();
    private List<DimInitModel> dimInitModelList = new ArrayList<>();
    private List<DataRangeInitModel> dataRangeInitModelList = new ArrayList<>();
    private List<FieldPermInitModel> fieldPermInitModelList = new ArrayList<>();
    /**
     * Being a HashSet, adding the same role string twice keeps one entry, and iteration order is
     * not the order of insertion.
     */
    private Set<String> errorRoleSet = new HashSet<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<RoleInitModel> getRoleInitModelList() {
        return roleInitModelList;
    }

    public void setRoleInitModelList(List<RoleInitModel> roleInitModelList) {
        this.roleInitModelList = roleInitModelList;
    }

    public List<FunctionItemInitModel> getFunctionItemInitModelList() {
        return functionItemInitModelList;
    }

    public void setFunctionItemInitModelList(List<FunctionItemInitModel> functionItemInitModelList) {
        this.functionItemInitModelList = functionItemInitModelList;
    }

    public List<DimInitModel> getDimInitModelList() {
        return dimInitModelList;
    }

    public void setDimInitModelList(List<DimInitModel> dimInitModelList) {
        this.dimInitModelList = dimInitModelList;
    }

    public List<DataRangeInitModel> getDataRangeInitModelList() {
        return dataRangeInitModelList;
    }

    public void setDataRangeInitModelList(List<DataRangeInitModel> dataRangeInitModelList) {
        this.dataRangeInitModelList = dataRangeInitModelList;
    }

    public List<FieldPermInitModel> getFieldPermInitModelList() {
        return fieldPermInitModelList;
    }

    public void setFieldPermInitModelList(List<FieldPermInitModel> fieldPermInitModelList) {
        this.fieldPermInitModelList = fieldPermInitModelList;
    }

    public Set<String> getErrorRoleSet() {
        return errorRoleSet;
    }

    /**
     * The setter replaces the set, not its contents, so a reference taken earlier from
     * getErrorRoleSet no longer reflects this record.
     */
    public void setErrorRoleSet(Set<String> errorRoleSet) {
        this.errorRoleSet = errorRoleSet;
    }
}
