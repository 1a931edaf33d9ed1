/*
 * Finds the id of the encryption scheme whose number is STANDARD-AES-256 in the
 * perm_encryptionscheme entity.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * 电子签加密解密工具类
 */
@SdkService(name = "电子签加密解密工具类")
public class HRCSEncryptionSchemeServiceHelper {
    public static String ENCRYPTION_SCHEME_NUMBER = "STANDARD-AES-256";

    public static String ENTITY_ENCRYPTION_SCHEME = "perm_encryptionscheme";

    public static long getEncryptionSchemeId() {
        HRBaseServiceHelper encryptionSchemeService = new HRBaseServiceHelper(ENTITY_ENCRYPTION_SCHEME);
        QFilter qFilter = new QFilter("number", "=", ENCRYPTION_SCHEME_NUMBER);
        DynamicObject enScheme = encryptionSchemeService.loadDynamicObject(qFilter);
        if (enScheme != null) {
            return enScheme.getLong("id");
        }
        // 0 is returned instead of throwing when no scheme with that number exists. Callers must
        // test for it before using the id.
        return 0L;
    }
}
