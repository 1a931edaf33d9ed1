/*
 * Mutable holder for one node of the permission preview tree, filled field by field by
 * OrgTeamServiceImpl's transfer function and returned through TreeNodeService. It carries identity
 * (id, number, name, parentId) and structure position (structNumber, structLongNumber,
 * currentStructProject). It also holds flags for leaf, permission, sub-inclusion and checked
 * state, plus a list of labels. No field is validated, and apart from the label list no field has
 * a default, so the Long fields stay null until set.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.tree.TreeNodeLabel;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class TreeNodeBean {
    private Long id;
    private String number;
    private String name;
    private Long parentId;
    private String structNumber;
    private String structLongNumber;
    private boolean isLeaf;
    private boolean hasPerm;
    private boolean includeSub;
    private boolean checked;
    private Long currentClassify;
    private Long currentStructProject;
    /**
     * Starts as an empty list sized for two labels, so getLabelPara returns a non-null list unless
     * setLabelPara is given null.
     */
    private List<TreeNodeLabel> labelPara = Lists.newArrayListWithExpectedSize(2);

    public List<TreeNodeLabel> getLabelPara() {
        return labelPara;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes the caller makes to that
     * list show through getLabelPara.
     */
    public void setLabelPara(List<TreeNodeLabel> labelPara) {
        this.labelPara = labelPara;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    /**
     * The field is named isLeaf while its accessors are isLeaf and setLeaf, so tools that map by
     * property name see "leaf".
     */
    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Long getCurrentClassify() {
        return currentClassify;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
    }

    public Long getCurrentStructProject() {
        return currentStructProject;
    }

    public void setCurrentStructProject(Long currentStructProject) {
        this.currentStructProject = currentStructProject;
    }
}
