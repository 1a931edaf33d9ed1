/*
 * One field's permission inside a role's or member's field-permission set: the field number and
 * caption, and whether reading / writing is banned ("1", "0", or empty when not yet chosen).
 */
package kd.hr.hrcs.bussiness.md;

import java.io.Serializable;

public class FieldPermModel implements Serializable {

    /**
     * Fixed at 1, so serialized instances can be read back only while the field types stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String roleFieldId;
    /**
     * Typed Object because RoleMemberService stores the entry row's id exactly as row.get returns
     * it, with no conversion.
     */
    private Object entryId;
    private String entityNum;
    /**
     * Field key inside the entity; RoleMemberService copies the stored fieldname into it and uses
     * the same key to look up the caption.
     */
    private String filedNum;
    /**
     * Display caption in the current locale; RoleMemberService leaves it null when the entity's
     * metadata has no field with that key.
     */
    private String filedName;
    /**
     * RoleMemberService fills this with "1" or "0": a stored "1" or "true" in any case becomes
     * "1", and anything else, null included, becomes "0".
     */
    private String isBanRead;
    /**
     * Same encoding as isBanRead, applied to writing.
     */
    private String isBanWrite;

    public String getRoleFieldId() {
        return roleFieldId;
    }

    public void setRoleFieldId(String roleFieldId) {
        this.roleFieldId = roleFieldId;
    }

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getFiledNum() {
        return filedNum;
    }

    public void setFiledNum(String filedNum) {
        this.filedNum = filedNum;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public String getIsBanRead() {
        return isBanRead;
    }

    public void setIsBanRead(String isBanRead) {
        this.isBanRead = isBanRead;
    }

    public String getIsBanWrite() {
        return isBanWrite;
    }

    public void setIsBanWrite(String isBanWrite) {
        this.isBanWrite = isBanWrite;
    }
}
