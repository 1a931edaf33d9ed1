/*
 * Page constants of the e-signature hrcs_esigncoseal page, in the style of ESignAppCfgEditPage.
 */
package kd.hr.hrcs.bussiness.service.esign.constant;

import kd.hr.hbp.common.constants.HRDataBaseEditConst;

/**
 * 类 名：ESignCOSealEditPage
 * 类 描 述：企业印章页面及属性业务特征接口
 */
public interface ESignCOSealEditPage extends HRDataBaseEditConst {
}
