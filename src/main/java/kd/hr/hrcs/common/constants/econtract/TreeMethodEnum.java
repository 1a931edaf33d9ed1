/*
 * Methods of the field-mapping tree custom control, sent as "method" with the tree data.
 */
package kd.hr.hrcs.common.constants.econtract;

public enum TreeMethodEnum {
    INIT_TREE
}
