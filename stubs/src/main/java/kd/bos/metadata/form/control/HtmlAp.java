/* Stand-in for the host platform: the design of an html control. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class HtmlAp extends ControlAp {

    public void setHtmlContent(String htmlContent) {
        props.put("htmlContent", htmlContent);
    }
}
