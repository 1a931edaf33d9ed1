/* Stand-in for the host platform: names the callback a confirm box answers to. */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;

    private kd.bos.form.plugin.IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, kd.bos.form.plugin.IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public kd.bos.form.plugin.IFormPlugin getPlugin() {
        return plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
