/* Stand-in for the host platform: a text with its resource id and project, loaded on demand. */
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String description, String resourceId, String project) {
        this.description = description;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String getDescription() {
        return loadKDString();
    }

    public String loadKDString(Object... args) {
        return ResManager.loadKDString(description, resourceId, project, args);
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
