/* Stand-in for the HR SDK: the extension point adding filters to the role member list. */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

public interface IRoleMemCusListExtPlugin {

    void beforeShowRoleMemberList(ShowRoleMemberListEventArgs eventArgs);
}
