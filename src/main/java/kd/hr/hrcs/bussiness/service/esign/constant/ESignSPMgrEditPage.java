/*
 * Page constants of the e-signature hrcs_esignspmgr page, in the style of ESignAppCfgEditPage.
 */
package kd.hr.hrcs.bussiness.service.esign.constant;

import kd.hr.hbp.common.constants.HRDataBaseEditConst;

/**
 * 类 名：ESignSPMgrEditPage
 * 类 描 述：电子签服务商页面及属性业务特征接口
 */
public interface ESignSPMgrEditPage extends HRDataBaseEditConst {
}
