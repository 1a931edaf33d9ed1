/* Stand-in for the host platform: a field referring to an org, with the org function it is limited to. */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    private final String orgFunc;

    public OrgProp(String name, String orgFunc) {
        super(name, "bos_org");
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
