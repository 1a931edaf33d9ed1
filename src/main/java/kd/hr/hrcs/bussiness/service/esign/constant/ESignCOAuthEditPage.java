/*
 * Page constants of the e-signature hrcs_esigncoauth page, in the style of ESignAppCfgEditPage.
 */
package kd.hr.hrcs.bussiness.service.esign.constant;

import kd.hr.hbp.common.constants.HRDataBaseEditConst;

/**
 * 类 名：ESignCOAuthEditPage
 * 类 描 述：企业授权页面及属性业务特征接口
 */
public interface ESignCOAuthEditPage extends HRDataBaseEditConst {
}
