/* Stand-in for the HR base layer: a resource text with its key and project, loaded on demand. */
package kd.hr.hbp.common.model;

public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    private static final long serialVersionUID = 1L;

    public MultiLangEnumBridge(String description, String resourceId, String project) {
        super(description, resourceId, project);
    }
}
