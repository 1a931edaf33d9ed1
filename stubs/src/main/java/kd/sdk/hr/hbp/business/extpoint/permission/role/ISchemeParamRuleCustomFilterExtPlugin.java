/* Stand-in for the HR SDK: the extension point narrowing the rule editor's F7 filters and enum options. */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

public interface ISchemeParamRuleCustomFilterExtPlugin {

    default void beforeShowRuleBDF7(ShowRuleBDF7EventArgs args) {
    }

    default void beforeShowRuleEnumList(ShowRuleEnumListEventArgs args) {
    }
}
