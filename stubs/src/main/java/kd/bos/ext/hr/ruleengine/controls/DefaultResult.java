/* Stand-in for the host's rule-engine extension: the default-result control of a rule policy. */
package kd.bos.ext.hr.ruleengine.controls;

import java.util.Map;

public class DefaultResult extends ResultControl {

    private String scene;
    private boolean hideButton;
    private boolean paramChange;
    private String paramKeys;
    private Map<String, String> targetFilterMap;

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public boolean isHideButton() {
        return hideButton;
    }

    public void setHideButton(boolean hideButton) {
        this.hideButton = hideButton;
    }

    public boolean isParamChange() {
        return paramChange;
    }

    public void setParamChange(boolean paramChange) {
        this.paramChange = paramChange;
    }

    public String getParamKeys() {
        return paramKeys;
    }

    public void setParamKeys(String paramKeys) {
        this.paramKeys = paramKeys;
    }

    public Map<String, String> getTargetFilterMap() {
        return targetFilterMap;
    }

    public void setTargetFilterMap(Map<String, String> targetFilterMap) {
        this.targetFilterMap = targetFilterMap;
    }
}
