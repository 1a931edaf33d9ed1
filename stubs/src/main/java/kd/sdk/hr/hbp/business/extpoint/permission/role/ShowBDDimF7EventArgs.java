/* Stand-in for the HR SDK: the event before the picker of a basedata dimension opens. */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

public class ShowBDDimF7EventArgs {
}
