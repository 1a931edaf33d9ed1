/*
 * Tests three econtract helpers against stored data and registered metadata. A template saved
 * through the HR base helper is read, changed and read back. Notify service names are looked up by
 * cloud, app number and service type. A form field's date mask is read from form metadata
 * registered under FORM. tearDown registers null metadata under the same form and metadata ids, so
 * the form built in the mask test is replaced after each test.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Template read/update, notify service names and the date mask of a form field. */
class EContractJobsTest {

    private static final String FORM = "econt_form";

    @AfterEach
    void tearDown() {
        MetadataDao.register(FORM, "econt-form-meta-id", MetaCategory.Form, null);
    }

    /**
     * Fills an empty object of the entity from alternating name/value pairs, then saves it and
     * returns it so the caller can read its primary key. fieldValues must have even length with a
     * String at each even index: an odd length makes fieldValues[i + 1] throw
     * ArrayIndexOutOfBoundsException, and a non-String name fails the cast.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(object);
        return object;
    }

    @Test
    void templateIsReadAndWrittenBack() {
        // The primary key is read from the returned object after saveOne, and the signtype "2"
        // saved here is what the first assert expects.
        long id = (Long) save("hrcs_econtemplate", "name", "econt template", "signtype", "2", "keyword", "k").getPkValue();
        DynamicObject template = HRCSEContemplateServiceHelper.queryEContplInfo(id);
        assertEquals("2", template.getString("signtype"));
        template.set("signtype", "3");
        // The second assert queries the stored row again instead of reusing the local object, so
        // it passes only if updateOne persisted "3".
        HRCSEContemplateServiceHelper.updateOne(template);
        assertEquals("3", HRCSEContemplateServiceHelper.queryEContplInfo(id).getString("signtype"));
    }

    @Test
    void notifyServiceNameIsChosenByCloudAppAndType() {
        // The nanoTime suffix keeps the app number unique, so both lookups can only match the two
        // rows saved below.
        String app = "econtnotify" + System.nanoTime();
        save("hrcs_econtnotify", "cloud", "hr", "appnum", app, "servtype", "1", "servname", "AuthNotify");
        save("hrcs_econtnotify", "cloud", "hr", "appnum", app, "servtype", "2", "servname", "SignNotify");
        // Servtype "1" is expected from the auth lookup and "2" from the sign lookup; the same app
        // under cloud "other" has no row, so null is expected.
        assertEquals("AuthNotify", EContNotifyService.queryAuthNotifyServName("hr", app));
        assertEquals("SignNotify", EContNotifyService.querySignNotifyServName("hr", app));
        assertNull(EContNotifyService.querySignNotifyServName("other", app));
    }

    @Test
    void timeMaskIsTheMaskOfTheFieldControl() {
        FormMetadata form = new FormMetadata();
        // The button is a plain ControlAp with the same key as the date field and comes first in
        // the items. A lookup that stopped at the first item keyed startdate would reach it, so
        // the first assert expects non-field controls to be passed over.
        ControlAp button = new ControlAp();
        button.setKey("startdate");
        FieldAp text = new FieldAp();
        text.setKey("name");
        FieldAp date = new FieldAp();
        date.setKey("startdate");
        date.setMask("yyyy-MM-dd");
        form.getItems().add(button);
        form.getItems().add(text);
        form.getItems().add(date);
        MetadataDao.register(FORM, "econt-form-meta-id", MetaCategory.Form, form);

        assertEquals("yyyy-MM-dd", HRCSEContractServiceHelper.getTimeMask(FORM, "startdate"));
        // Null is expected for a field without a mask, for a key with no control, and for an empty
        // form id.
        assertNull(HRCSEContractServiceHelper.getTimeMask(FORM, "name"));
        assertNull(HRCSEContractServiceHelper.getTimeMask(FORM, "missing"));
        assertNull(HRCSEContractServiceHelper.getTimeMask("", "startdate"));
    }
}
