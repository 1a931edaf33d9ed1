/* Stand-in for the HR base layer: a role's base data handed to the role save operation. */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;

public class RoleBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private kd.bos.dataentity.entity.LocaleString name;
    private kd.bos.dataentity.entity.LocaleString remark;
    private String group;
    private String createAdminGroup;
    private String type;
    private String useScope;
    private String property;
    private String interSection;
    private Long modifier;
    private java.util.Date modifyTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public kd.bos.dataentity.entity.LocaleString getName() {
        return name;
    }

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        this.name = name;
    }

    public kd.bos.dataentity.entity.LocaleString getRemark() {
        return remark;
    }

    public void setRemark(kd.bos.dataentity.entity.LocaleString remark) {
        this.remark = remark;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getCreateAdminGroup() {
        return createAdminGroup;
    }

    public void setCreateAdminGroup(String createAdminGroup) {
        this.createAdminGroup = createAdminGroup;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getInterSection() {
        return interSection;
    }

    public void setInterSection(String interSection) {
        this.interSection = interSection;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public java.util.Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(java.util.Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
