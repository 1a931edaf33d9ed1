/* Stand-in for the host platform: a language enabled for the tenant. */
package kd.bos.inte.api;

public class EnabledLang {

    private final String number;

    public EnabledLang(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The language's name; here its locale tag. */
    public String getName() {
        return number;
    }
}
