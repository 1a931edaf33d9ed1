/* Stand-in for the host platform: the metadata of one business app (id, number, name, its cloud). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private final String id;
    private final String number;
    private final String cloudId;
    private final String cloudNum;
    private LocaleString name;

    public AppInfo(String id, String number, String cloudId, String cloudNum) {
        this.id = id;
        this.number = number;
        this.cloudId = cloudId;
        this.cloudNum = cloudNum;
    }

    public AppInfo(String id, String number, String cloudId, String cloudNum, LocaleString name) {
        this(id, number, cloudId, cloudNum);
        this.name = name;
    }

    /** The app's name in each language. */
    public LocaleString getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getCloudNum() {
        return cloudNum;
    }
}
