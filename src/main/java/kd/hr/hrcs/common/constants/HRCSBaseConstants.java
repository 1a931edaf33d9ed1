/*
 * Constants shared by the HR common services.
 */
package kd.hr.hrcs.common.constants;

public interface HRCSBaseConstants {

    Long LONG_MINUS_ONE = -1L;

    /** The default function for dimension checks: the org function "11" that HRBuCaServiceHelper falls back on too. */
    Long DEF_HR_FUNCID = 11L;
}
