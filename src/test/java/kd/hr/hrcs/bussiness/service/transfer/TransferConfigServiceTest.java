/*
 * Tests three transfer-configuration services that move configuration rows between environments.
 * On export, `specialFieldPackaging` puts business keys for base-data id values into each field's
 * custom value. On import, `validationConversionData` turns those keys back into local ids and
 * collects errors per outer row. `feed` saves two organisations and registers `tfr_emp` metadata
 * with a base-data field `org` and a plain long field `age`. It also saves a permission dimension
 * whose entity type is `tfr_org`. `clean` overwrites the metadata registration and deletes the
 * saved rows.
 */
package kd.hr.hrcs.bussiness.service.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.hr.hbp.business.init.TransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

class TransferConfigServiceTest {

    /**
     * One microservice object, passed to each transfer service a test builds.
     */
    private final TransferConfPostMicroService transferService = new TransferConfPostMicroService();
    private final List<Object[]> saved = new ArrayList<>();
    /**
     * The ids of ORG-A and ORG-B are kept as text because the tested fields carry ids as strings,
     * comma-joined when a field holds several.
     */
    private String orgA;
    private String orgB;
    /**
     * The id of the dimension whose entity type is `tfr_org`. Dimension entries reference it
     * through a nested "id" field.
     */
    private long dimensionId;

    private Object save(String entity, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        Object id = helper.saveOne(object);
        saved.add(new Object[]{entity, id});
        return id;
    }

    @BeforeEach
    void feed() {
        orgA = String.valueOf(save("tfr_org", "number", "ORG-A"));
        orgB = String.valueOf(save("tfr_org", "number", "ORG-B"));
        // Registering this metadata lets the services see that `tfr_emp.org` is base data of
        // `tfr_org` while `tfr_emp.age` is not. That difference decides which values get packaged.
        MainEntityType employee = new MainEntityType("tfr_emp");
        employee.setPrimaryKey(new LongProp("id"));
        employee.addProperty(new BasedataProp("org", "tfr_org"));
        employee.addProperty(new LongProp("age"));
        EntityMetadataCache.register("tfr_emp", employee);
        Object orgEntity = save("bos_entityobject", "number", "tfr_org");
        dimensionId = (Long) save("hrcs_dimension", "entitytype", orgEntity);
    }

    @AfterEach
    void clean() {
        // Overwrites the `tfr_emp` registration made in `feed` with null.
        EntityMetadataCache.register("tfr_emp", null);
        for (Object[] entry : saved) {
            new HRBaseServiceHelper((String) entry[0]).deleteOne(entry[1]);
        }
    }

    /**
     * Builds a row with the given primary key and one FieldBean per name/value pair. A value may
     * be a list of RowDataBeans, which stands for an entry collection of child rows.
     */
    private static RowDataBean row(Object pk, Object... pairs) {
        RowDataBean row = new RowDataBean(pk);
        for (int i = 0; i < pairs.length; i += 2) {
            row.getFieldBeanList().add(new FieldBean((String) pairs[i], pairs[i + 1]));
        }
        return row;
    }

    /**
     * Returns the first field of the row with that name. `get()` throws NoSuchElementException
     * when the row has no such field.
     */
    private static FieldBean field(RowDataBean row, String name) {
        return row.getFieldBeanList().stream().filter(f -> name.equals(f.getFieldName())).findFirst().get();
    }

    /**
     * Builds the expected custom value: the base-data entity number under "baseDataNumber", plus
     * one {"number": n} map per key under "baseDataKeyValues" in argument order. For example,
     * `custom("tfr_org", "ORG-A", "ORG-B")` yields a list of two maps.
     */
    private static Map<String, Object> custom(String baseDataNumber, String... numbers) {
        List<Map<String, Object>> values = new ArrayList<>();
        for (String number : numbers) {
            Map<String, Object> value = new HashMap<>();
            value.put("number", number);
            values.add(value);
        }
        Map<String, Object> custom = new HashMap<>();
        custom.put("baseDataNumber", baseDataNumber);
        custom.put("baseDataKeyValues", values);
        return custom;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, List<TransferFieldErrPromptBo>> errors(HRMServiceResult result) {
        // The result's return data must be a map whose "errors" entry maps outer row keys to error
        // lists. The cast is unchecked.
        return (Map<Object, List<TransferFieldErrPromptBo>>) ((Map<String, Object>) result.getReturnData()).get("errors");
    }

    @Test
    void templateDefaultValuesTravelAsBusinessKeysAndComeBackAsIds() {
        // The default value holds both org ids comma-joined. Packaging is expected to list their
        // numbers ORG-A and ORG-B in the same order.
        RowDataBean orgEntry = row("E1", "childentity", "tfr_emp", "fieldnumber", "org", "defvalprop", orgA + "," + orgB);
        RowDataBean plainEntry = row("E2", "childentity", "tfr_emp", "fieldnumber", "age", "defvalprop", "30");
        RowDataBean template = row("T1", "tpltreeentryentity", List.of(orgEntry, plainEntry));
        // This entry sits in a second template, T2. Below, its custom value is set to key ORG-X,
        // which no org saved here has.
        RowDataBean unknownEntry = row("E3", "childentity", "tfr_emp", "fieldnumber", "org", "defvalprop", "1");
        RowDataBean other = row("T2", "tpltreeentryentity", List.of(unknownEntry));
        HRImportTemplateTransferConfigService service = new HRImportTemplateTransferConfigService(transferService);

        service.specialFieldPackaging(List.of(template));

        assertEquals(custom("tfr_org", "ORG-A", "ORG-B"), field(orgEntry, "defvalprop").getCustomValue());
        assertNull(field(plainEntry, "defvalprop").getCustomValue());

        // in the target environment the ids differ; an unknown key fails only its own template
        field(orgEntry, "defvalprop").setFieldValue("9,8");
        field(unknownEntry, "defvalprop").setCustomValue(custom("tfr_org", "ORG-X"));
        HRMServiceResult result = service.validationConversionData("hrcs_imptpl", List.of(template, other));

        assertEquals(orgA + "," + orgB, field(orgEntry, "defvalprop").getFieldValue());
        assertFalse(result.isSuccess());
        // Only T2 appears among the errors. T1 in the same batch still converts, so one template's
        // failure stays with that template.
        assertEquals(List.of("T2"), new ArrayList<>(errors(result).keySet()));
        assertEquals("E3", errors(result).get("T2").get(0).getEntryRowPkId());
    }

    @Test
    void labelFilterValuesOfBaseDataFieldsTravelAndAFailedRowDoesNotStopTheNextOnes() {
        // Filter rows name their field as "entity.field". F1 and F3 point at the base-data `org`
        // field, and F2 points at the plain `age` field.
        RowDataBean first = row("F1", "fieldkey", "tfr_emp.org", "value", orgA);
        RowDataBean plain = row("F2", "fieldkey", "tfr_emp.age", "value", "30");
        RowDataBean last = row("F3", "fieldkey", "tfr_emp.org", "value", orgB);
        LabelStrategyFilterTransferConfigService service = new LabelStrategyFilterTransferConfigService(transferService);

        service.specialFieldPackaging(List.of(first, plain, last));

        assertEquals(custom("tfr_org", "ORG-A"), field(first, "value").getCustomValue());
        assertNull(field(plain, "value").getCustomValue());

        // F1's key names `tfr_dept` D-X, which nothing saved here matches, so F1 is expected to
        // fail. F3's value is reset to "7" and must still come back as orgB, showing that rows
        // after a failure are processed.
        field(first, "value").setCustomValue(custom("tfr_dept", "D-X"));
        field(last, "value").setFieldValue("7");
        HRMServiceResult result = service.validationConversionData(List.of(first, plain, last));

        assertEquals(List.of("F1"), new ArrayList<>(errors(result).keySet()));
        assertEquals(orgB, field(last, "value").getFieldValue());
        // The value of a field that is not base data passes through unchanged.
        assertEquals("30", field(plain, "value").getFieldValue());
    }

    @Test
    void permissionDimensionValuesTravelWithTheirEntityAndErrorsNameTheOuterRow() {
        // Each dimension entry nests the dimension id. Because that dimension's entity type is
        // `tfr_org`, `dimval` is read as a `tfr_org` id.
        RowDataBean known = row("D1", "dimension", List.of(new FieldBean("id", dimensionId)), "dimval", orgA);
        RowDataBean unknown = row("D2", "dimension", List.of(new FieldBean("id", dimensionId)), "dimval", orgB);
        RowDataBean role = row("R1", "entryentity", List.of(known, unknown));
        HRPermDimValueTransferConfigService service = new HRPermDimValueTransferConfigService(transferService);

        service.specialFieldPackaging("entryentity", List.of(role));

        // Here the dimension field's custom value is the entity number as a plain string, and
        // `dimval` gets a single {"number": ...} map rather than the list form built by `custom`.
        assertEquals("tfr_org", field(known, "dimension").getCustomValue());
        assertEquals(Map.of("number", "ORG-A"), field(known, "dimval").getCustomValue());

        field(known, "dimval").setFieldValue("5");
        field(unknown, "dimval").setCustomValue(Map.of("number", "ORG-X"));
        HRMServiceResult result = service.validationConversionData("hrcs_role", "entryentity", List.of(role));

        assertEquals(orgA, field(known, "dimval").getFieldValue());
        // The error is filed under the role R1, with R1 as the row key and the failing entry D2 as
        // the entry key.
        TransferFieldErrPromptBo error = errors(result).get("R1").get(0);
        assertEquals("R1", error.getRowPkId());
        assertEquals("D2", error.getEntryRowPkId());
        assertTrue(!result.isSuccess());
    }

    @Test
    void enumDimensionValuesTravelUnchangedBesideBaseDataOnes() {
        // A dimension with datasource "enum". Its value "2" is expected to get no custom value on
        // either field, while the base-data dimension in the same role still does.
        long enumDimension = (Long) save("hrcs_dimension", "number", "tfr_enumdim", "datasource", "enum");
        RowDataBean enumValue = row("D3", "dimension", List.of(new FieldBean("id", enumDimension)), "dimval", "2");
        RowDataBean known = row("D4", "dimension", List.of(new FieldBean("id", dimensionId)), "dimval", orgA);
        RowDataBean role = row("R2", "entryentity", List.of(enumValue, known));
        HRPermDimValueTransferConfigService service = new HRPermDimValueTransferConfigService(transferService);

        service.specialFieldPackaging("entryentity", List.of(role));

        assertNull(field(enumValue, "dimension").getCustomValue());
        assertNull(field(enumValue, "dimval").getCustomValue());
        assertEquals(Map.of("number", "ORG-A"), field(known, "dimval").getCustomValue());
    }
}
