/*
 * Runs EsReleaseTask against saved data and checks the search index, the sync scheme and the sync
 * record afterwards. feed saves a query entity numbered ert_query with two rows, a scheme pointing
 * at it with initstate 0, and a record with status 0. params passes the scheme and record ids to
 * the task. Every object that save creates is noted in saved, so clean can delete it after each
 * test.
 */
package kd.hr.hrcs.bussiness.service.multientity.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.query.es.EsIndexService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class EsReleaseTaskTest {

    private final List<Object[]> saved = new ArrayList<>();
    private long schemeId;
    private long recordId;

    /**
     * pairs alternates field name and value, and each saved object is appended to saved for clean.
     */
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
        Object queryEntity = save("bos_entityobject", "number", "ert_query");
        save("ert_query", "name", "Ann");
        save("ert_query", "name", "Bob");
        // The ids returned by saveOne are read as Long, which is the type params passes to the
        // task.
        schemeId = (Long) save("hrcs_essyncschemecfig", "queryentity", queryEntity, "initstate", "0");
        recordId = (Long) save("hrcs_essyncrecord", "status", "0");
    }

    @AfterEach
    void clean() {
        for (Object[] entry : saved) {
            new HRBaseServiceHelper((String) entry[0]).deleteOne(entry[1]);
        }
    }

    private Map<String, Object> params(String bizapplytype) {
        Map<String, Object> params = new HashMap<>();
        params.put("esschemeId", schemeId);
        params.put("recordId", recordId);
        params.put("bizapplytype", bizapplytype);
        return params;
    }

    /**
     * Returns the name field of every document in the index, sorted so that the order the index
     * returns them in does not matter.
     */
    private static List<Object> names(String index) {
        return EsIndexService.documents(index).stream().map(d -> d.get("name")).sorted().collect(Collectors.toList());
    }

    @Test
    void theQueryEntityDataGoesIntoItsIndexAndSchemeAndRecordMoveOn() {
        new EsReleaseTask().execute(null, params("1"));

        // With business apply type 1, the index is named after the query entity number, and both
        // the scheme's initstate and the record's status become 1.
        assertEquals(List.of("Ann", "Bob"), names("ert_query"));
        assertEquals("1", new HRBaseServiceHelper("hrcs_essyncschemecfig").loadSingle(schemeId).getString("initstate"));
        assertEquals("1", new HRBaseServiceHelper("hrcs_essyncrecord").loadSingle(recordId).getString("status"));
    }

    @Test
    void theAiSearchTypeUsesItsOwnIndexAndAStartedSchemeKeepsItsState() {
        DynamicObject scheme = new HRBaseServiceHelper("hrcs_essyncschemecfig").loadSingle(schemeId);
        scheme.set("initstate", "2");
        new HRBaseServiceHelper("hrcs_essyncschemecfig").saveOne(scheme);

        // Apply type 2 writes to an index whose name adds the aisearch_ prefix.
        new EsReleaseTask().execute(null, params("2"));

        assertEquals(List.of("Ann", "Bob"), names("aisearch_ert_query"));
        // A scheme already at initstate 2 is left there rather than set to 1.
        assertEquals("2", new HRBaseServiceHelper("hrcs_essyncschemecfig").loadSingle(schemeId).getString("initstate"));
    }

    @Test
    void aDeletedRecordCancelsTheRelease() {
        new HRBaseServiceHelper("hrcs_essyncrecord").deleteOne(recordId);
        Map<String, Object> params = params("1");

        // With its record gone, the task changes nothing, so the scheme keeps initstate 0.
        new EsReleaseTask().execute(null, params);

        assertEquals("0", new HRBaseServiceHelper("hrcs_essyncschemecfig").loadSingle(schemeId).getString("initstate"));
    }
}
