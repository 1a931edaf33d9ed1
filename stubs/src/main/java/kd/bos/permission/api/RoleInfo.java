/* Stand-in for the host platform's permission API: a platform role (perm_role) to create or delete. */
package kd.bos.permission.api;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class RoleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Boolean enable;
    private String groupId;
    private String createAdminGrp;
    private String num;
    private LocaleString remarkLocale;
    private LocaleString localeName;
    private String type;
    private String useScope;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCreateAdminGrp() {
        return createAdminGrp;
    }

    public void setCreateAdminGrp(String createAdminGrp) {
        this.createAdminGrp = createAdminGrp;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public LocaleString getRemarkLocale() {
        return remarkLocale;
    }

    public void setRemarkLocale(LocaleString remarkLocale) {
        this.remarkLocale = remarkLocale;
    }

    public LocaleString getLocaleName() {
        return localeName;
    }

    public void setLocaleName(LocaleString localeName) {
        this.localeName = localeName;
    }

    public void setLocaleName(kd.bos.dataentity.entity.ILocaleString localeName) {
        this.localeName = localeName == null ? null : LocaleString.fromMap(localeName);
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
}
