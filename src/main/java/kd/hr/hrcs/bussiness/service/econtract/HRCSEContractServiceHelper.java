/*
 * Finds the display mask configured for one field on a form by reading the form's runtime metadata
 * and scanning its controls.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.sdk.annotation.SdkService;

import org.apache.commons.lang3.StringUtils;

@SdkService(name = "电子签服务类")
public class HRCSEContractServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(HRCSEContractServiceHelper.class);

    public static String getTimeMask(String entityNumber, String fieldId) {
        if (StringUtils.isBlank(entityNumber)) {
            return null;
        }
        // The entity number is first resolved to a metadata id, and the runtime form metadata is
        // then read by that id.
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        for (ControlAp control : formMeta.getItems()) {
            // Matching is by exact, case-sensitive key, among field controls only. A null or
            // unknown fieldId falls through to the final return null.
            if (control instanceof FieldAp && control.getKey().equals(fieldId)) {
                return ((FieldAp) control).getMask();
            }
        }
        return null;
    }
}
