/* Stand-in for the HR SDK: the event before the not-limited check box of a dimension shows. */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

public class ShowUnlimitedEventArgs {
}
