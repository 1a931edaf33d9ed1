package kd.hr.hrcs.common.constants.perm;

/**
 * HR管理员组常量
 */
public interface HRAdminConstant {
}
