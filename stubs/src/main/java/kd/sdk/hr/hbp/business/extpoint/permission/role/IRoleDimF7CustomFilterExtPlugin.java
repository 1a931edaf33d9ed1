/* Stand-in for the HR SDK: the extension point reworking the nodes of the dimension picker tree and the values offered for a dimension. */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

public interface IRoleDimF7CustomFilterExtPlugin {

    default void afterExpandTreeNode(ExpandTreeNodeEventArgs args) {
    }

    default void beforeShowBDDimF7(ShowBDDimF7EventArgs args) {
    }

    default void beforeShowEnumDimList(ShowEnumDimListEventArgs args) {
    }

    default void beforeShowUnlimitedCheckBox(ShowUnlimitedEventArgs args) {
    }
}
