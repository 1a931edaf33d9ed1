/*
 * Constants of the e-contract keyword mapping. ROOT_ID is the related-entity id that stands for
 * the main entity itself in a mapping entry and keys its filter condition.
 */
package kd.hr.hrcs.common.constants.econtract;

public interface EContractConstant {

    Long ROOT_ID = -1L;
}
