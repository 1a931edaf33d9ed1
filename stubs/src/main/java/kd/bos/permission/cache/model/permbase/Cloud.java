/* Stand-in for the host platform's permission cache: a cloud. */
package kd.bos.permission.cache.model.permbase;

public class Cloud {

    private final String cloudId;

    public Cloud(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudId() {
        return cloudId;
    }
}
