/*
 * A title and value pair for one option; PermConditionInfo holds a list of these. Both strings are
 * null after the no-argument constructor. Without equals, duplicate options are not merged in
 * sets.
 */
package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;

/**
 * 枚举选项
 */
public class EnumInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String value;

    public EnumInfo() {
    }

    public EnumInfo(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
