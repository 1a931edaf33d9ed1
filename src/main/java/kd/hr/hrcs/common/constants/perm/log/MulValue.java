/*
 * Permission-log model: the value of a multi-language field in one language.
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * Pairs one language, given by both its number and name, with the text for that language.
 */
public class MulValue implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The class keeps the number and name apart and checks neither, so the two can disagree if
     * they are set separately.
     */
    private String langNumber;
    private String langName;
    private String value;

    public MulValue() {
    }

    /**
     * All three parameters are Strings, taken in the order number, name, value.
     */
    public MulValue(String langNumber, String langName, String value) {
        this.langNumber = langNumber;
        this.langName = langName;
        this.value = value;
    }

    public String getLangNumber() {
        return langNumber;
    }

    public void setLangNumber(String langNumber) {
        this.langNumber = langNumber;
    }

    public String getLangName() {
        return langName;
    }

    public void setLangName(String langName) {
        this.langName = langName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
