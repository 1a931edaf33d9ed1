/* Stand-in for the HR base layer's label and report objects: field analysis of an entity. */
package kd.hr.hbp.business.service.labelandreport;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;

public class AnalyseObjectUtil {

    /** The base data entity number of a field of the entity, or null when the field is not base data. */
    public static String parseFieldAliasGetBaseDataNum(String entityNumber, String fieldAlias, MainEntityTypeUtil util) {
        // an alias names a field of the entity, with or without the entity number in front
        String field = fieldAlias.startsWith(entityNumber + ".") ? fieldAlias.substring(entityNumber.length() + 1)
                : fieldAlias;
        IDataEntityProperty property = util.getMainEntityType(entityNumber).getAllFields().get(field);
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getBaseEntityId();
        }
        return null;
    }
}
