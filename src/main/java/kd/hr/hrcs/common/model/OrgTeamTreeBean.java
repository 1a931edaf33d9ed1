/*
 * One admin org of the org-team tree (a haos_adminorgstruct row): its place in the structure, its
 * classify and structure project, whether it is a leaf, whether the user may use it, whether it was
 * chosen with its sub orgs, and the labels shown after its name.
 */
package kd.hr.hrcs.common.model;

import java.util.List;
import java.util.Objects;

import kd.bos.entity.tree.TreeNodeLabel;

/**
 * Equality and hashCode use only id, structNumber and structLongNumber. Two beans with the same id
 * but different structLongNumber are therefore distinct in a set or map. Beans that differ only in
 * name, parent, flags or labels count as duplicates.
 */
public class OrgTeamTreeBean {

    private Long id;
    private Long parentId;
    private String number;
    private String name;
    private String structNumber;
    private String structLongNumber;
    private Long currentClassify;
    private Long structProject;
    private boolean leaf;
    private boolean hasPerm;
    /**
     * Held as a Boolean so it can stay unset; isIncludesub reads null the same as false.
     */
    private Boolean includesub;
    private boolean checked;
    private List<TreeNodeLabel> labelPara;

    /**
     * Every other field stays null or false here, so two beans built this way with the same id are
     * equal, because their struct numbers are both null.
     */
    public OrgTeamTreeBean(Long id, Long parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    /**
     * Delegates id and parentId to the two-argument constructor; leaf, hasPerm, includesub and
     * labelPara keep their defaults of false or null.
     */
    public OrgTeamTreeBean(Long id, Long parentId, String number, String name, String structNumber,
                           String structLongNumber, Long currentClassify, Long structProject) {
        this(id, parentId);
        this.number = number;
        this.name = name;
        this.structNumber = structNumber;
        this.structLongNumber = structLongNumber;
        this.currentClassify = currentClassify;
        this.structProject = structProject;
    }

    /**
     * parentId, number, name and structProject stay null; equality still works, since it does not
     * read them.
     */
    public OrgTeamTreeBean(Long id, String structNumber, String structLongNumber, Long currentClassify) {
        this.id = id;
        this.structNumber = structNumber;
        this.structLongNumber = structLongNumber;
        this.currentClassify = currentClassify;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    /**
     * structLongNumber takes part in equals and hashCode. Changing it on a bean already held in a
     * HashSet, or used as a HashMap key, leaves the bean filed under its old hash, so later
     * lookups miss it.
     */
    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public Long getCurrentClassify() {
        return currentClassify;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
    }

    public Long getStructProject() {
        return structProject;
    }

    public void setStructProject(Long structProject) {
        this.structProject = structProject;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }

    /**
     * Returns false both for null and for FALSE, so callers cannot tell an unset flag from one set
     * to false.
     */
    public boolean isIncludesub() {
        return Boolean.TRUE.equals(includesub);
    }

    public void setIncludesub(Boolean includesub) {
        this.includesub = includesub;
    }

    public boolean isChecked() {
        return checked;
    }

    public List<TreeNodeLabel> getLabelPara() {
        return labelPara;
    }

    public void setLabelPara(List<TreeNodeLabel> labelPara) {
        this.labelPara = labelPara;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OrgTeamTreeBean)) {
            return false;
        }
        OrgTeamTreeBean bean = (OrgTeamTreeBean) other;
        // Objects.equals lets a null field match a null field. The instanceof check lets a
        // subclass instance compare equal to this class.
        return Objects.equals(id, bean.id) && Objects.equals(structNumber, bean.structNumber)
                && Objects.equals(structLongNumber, bean.structLongNumber);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, so equal beans always share a
        // hash.
        return Objects.hash(id, structNumber, structLongNumber);
    }
}
