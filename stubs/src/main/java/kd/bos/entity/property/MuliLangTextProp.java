/* Stand-in for the host platform: a multi-language text field. */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp(String name) {
        super(name);
    }
}
