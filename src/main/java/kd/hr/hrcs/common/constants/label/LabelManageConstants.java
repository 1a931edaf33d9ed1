package kd.hr.hrcs.common.constants.label;

/**
 * 标签管理常量
 */
public interface LabelManageConstants {
}
