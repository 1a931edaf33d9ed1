/*
 * Gathers the page id, field keys and fixed values used by the e-signature app-config page and by
 * the code that reads its saved data. It extends HRDataBaseEditConst, so those constants are also
 * visible here. The two immutable lists name the header fields and entry fields whose values get
 * spaces cleared.
 */
package kd.hr.hrcs.bussiness.service.esign.constant;

import com.google.common.collect.ImmutableList;

import java.util.List;

import kd.hr.hbp.common.constants.HRDataBaseEditConst;

/**
 * 类 名：ESignAppCfgEditPage
 * 类 描 述：电子签名应用配置页面及属性业务特征接口
 */
public interface ESignAppCfgEditPage extends HRDataBaseEditConst {
    String PAGE_ID = "hrcs_esignappcfg";

    /**
     * 企业
     */
    String FIELD_CORPORATE = "corporate";
    /**
     * Dotted keys such as corporate.id reach into the referenced record instead of naming a field
     * of this form.
     */
    String DBFIELD_CORPORATE_ID = "corporate.id";
    String DBFIELD_CORPORATE_NUMBER = "corporate.number";

    String FIELD_ESIGNSP = "esignsp";
    String DBFIELD_ESIGNSP_ID = "esignsp.id";

    String FIELD_APPID = "appid";
    String FIELD_APPSECRET = "appsecret";
    /**
     * This field holds the stored ciphertext of the app secret, which ESignAppInfo.build reads
     * when the secret it is given is masked.
     */
    String FIELD_APPSECRETEN = "appsecreten";
    String FIELD_SERVERURL = "serverurl";
    String FIELD_THIRDCORPID = "thirdcorpid";
    long ENCRYPTION_SCHEME_ID = 1844487139782389760L;
    /**
     * When a secret equals this mask exactly, ESignAppInfo.build treats it as hidden and looks up
     * the stored ciphertext instead.
     */
    String ENCODE_VALUE = "******";
    String FIELD_MODIFYTIME = "modifytime";

    /**
     * 临时缓存字段,存放三方主体id
     */
    String FIELD_TEMPRELSPID= "temprelspid";
    String ENTRY_FIELD_KEY = "key";
    String ENTRY_FIELD_VALUE = "value";
    String ENTRY_FIELD_DESC = "desc";

    String businessId = "businessId";
    String ADV_CONTOOLBAR_AP = "advcontoolbarap";
    String PARAM_IS_XK_SP = "isXkSP";

    /**需要清除空格的字段列表*/
    List<String> needClearBlankFields = ImmutableList.of(FIELD_APPID,FIELD_APPSECRET,FIELD_SERVERURL,FIELD_THIRDCORPID);
    /**需要清除空格的分录字段列表*/
    List<String> needClearBlankEntryFields = ImmutableList.of(ENTRY_FIELD_KEY,ENTRY_FIELD_VALUE);

}
