/*
 * Builds two entity types in memory and checks which fields ChoiceFieldPageCustomQueryService
 * offers from them and how it describes each one. registerTypes registers the org type so the base
 * data fields of emp can be expanded through it. It then builds emp with text, base data, entry,
 * combo, boolean, multi-combo and date fields. Each test calls parseProperty, parsePropertySub or
 * parsePropertyFormula and reads the returned maps by the service's KEY_ constants; ids and field
 * pick out the id column, or one field by id. Switches in the parameter map narrow the list, and
 * parsePropertySub also takes a filter on the field id.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;

/** The field lists an entity offers to pickers, custom queries and formulas. */
class ChoiceFieldPageCustomQueryServiceTest {

    /**
     * Registered in the metadata cache so that the org field of emp can be expanded into org's own
     * fields, such as parent.
     */
    private static final String ORG = "choice_org";
    private static MainEntityType emp;

    /**
     * Sets the label the service reports under KEY_NAME and returns the same property, so it can
     * be added inline.
     */
    private static <T extends DynamicProperty> T named(T property, String displayName) {
        property.setDisplayName(new LocaleString(displayName));
        return property;
    }

    @BeforeAll
    static void registerTypes() {
        MainEntityType org = new MainEntityType(ORG);
        org.addProperty(new PKFieldProp("id"));
        org.addProperty(named(new TextProp("number"), "Number"));
        // parent refers back to the org type, so expanding org one level yields org.parent.
        org.addProperty(named(new BasedataProp("parent", ORG), "Parent"));
        EntityMetadataCache.register(ORG, org);

        emp = new MainEntityType("choice_emp");
        emp.addProperty(new PKFieldProp("id"));
        emp.addProperty(named(new TextProp("name"), "Name"));
        emp.addProperty(named(new BasedataProp("org", ORG), "Org"));
        // Fields of the entry are listed under the label path Entry.Age. seq is an entry field
        // too: parseProperty leaves it out, but the formula list keeps it.
        EntryType entry = new EntryType("choice_entry");
        entry.addProperty(named(new IntegerProp("age"), "Age"));
        entry.addProperty(named(new TextProp("seq"), "Seq"));
        emp.addProperty(named(new EntryProp("entryentity", entry), "Entry"));
        // One list of value items serves both the single-select and the multi-select combo.
        List<ValueMapItem> items = Arrays.asList(new ValueMapItem("1", new LocaleString("Male")));
        emp.addProperty(named(new ComboProp("gender", items), "Gender"));
        emp.addProperty(named(new BooleanProp("flag"), "Flag"));
        emp.addProperty(named(new MulComboProp("tags", items), "Tags"));
        emp.addProperty(named(new DateTimeProp("joined"), "Joined"));
    }

    @AfterAll
    static void dropTypes() {
        // Registering null removes the org type so later tests do not see it; emp itself is never
        // registered.
        EntityMetadataCache.register(ORG, null);
    }

    private static List<String> ids(List<Map<String, String>> fields) {
        return fields.stream().map(it -> it.get(ChoiceFieldPageCustomQueryService.KEY_ID)).collect(Collectors.toList());
    }

    private static Map<String, String> field(List<Map<String, String>> fields, String id) {
        return fields.stream().filter(it -> id.equals(it.get(ChoiceFieldPageCustomQueryService.KEY_ID))).findFirst().get();
    }

    @Test
    void listsEveryFieldButKeysAndSeqWithEntryFieldsLabelledByTheirPath() {
        List<Map<String, String>> fields = new ChoiceFieldPageCustomQueryService().parseProperty(emp);

        // Seven ids come back: the primary key id and the entry's seq are missing, and the entry's
        // age sits where the entry was declared.
        assertEquals(Arrays.asList("name", "org", "age", "gender", "flag", "tags", "joined"), ids(fields));
        assertEquals("Entry.Age", field(fields, "age").get(ChoiceFieldPageCustomQueryService.KEY_NAME));
        // A top-level field keeps its own label, while entry fields are prefixed with the entry's
        // label.
        assertEquals("Name", field(fields, "name").get(ChoiceFieldPageCustomQueryService.KEY_NAME));
    }

    @Test
    void switchesAndSelectionNarrowTheList() {
        ChoiceFieldPageCustomQueryService service = new ChoiceFieldPageCustomQueryService();
        Map<String, Object> dynaRule = new HashMap<>();
        dynaRule.put("param_ifShowForDynaRule", "true");
        // For dynamic rules, only base data, combo and boolean fields stay, giving org, gender and
        // flag; the multi-select tags is dropped.
        assertEquals(Arrays.asList("org", "gender", "flag"), ids(service.parseProperty(emp, null, dynaRule)));

        Map<String, Object> baseData = new HashMap<>();
        baseData.put("param_ifShowBaseDataProp", "true");
        List<Map<String, String>> baseFields = service.parseProperty(emp, null, baseData);
        assertEquals(Collections.singletonList("org"), ids(baseFields));
        // A base data field also carries the number of the entity it refers to.
        assertEquals(ORG, baseFields.get(0).get(ChoiceFieldPageCustomQueryService.KEY_ENTITYNUM));

        // A switch given as Boolean instead of the text "true" is off.
        Map<String, Object> booleanSwitch = new HashMap<>();
        booleanSwitch.put("param_ifShowBaseDataProp", Boolean.TRUE);
        // With the switch off, the full list of 7 fields comes back.
        assertEquals(7, service.parseProperty(emp, null, booleanSwitch).size());

        // Each selection entry takes the form id||label, here age with its path label, and only
        // the selected fields are returned.
        assertEquals(Collections.singletonList("age"),
                ids(service.parseProperty(emp, Collections.singletonList("age||Entry.Age"))));
    }

    @Test
    void theBaseDataSwitchListsMultiBaseDataFieldsWithTheirBaseEntity() {
        MainEntityType staff = new MainEntityType("choice_staff");
        // b_dept is never registered, yet KEY_ENTITYNUM still reports it for both the single and
        // the multi base data field.
        staff.addProperty(named(new BasedataProp("dept", "b_dept"), "Dept"));
        staff.addProperty(named(new MulBasedataProp("depts", "b_dept"), "Depts"));
        Map<String, Object> baseData = new HashMap<>();
        baseData.put("param_ifShowBaseDataProp", "true");

        List<Map<String, String>> fields = new ChoiceFieldPageCustomQueryService().parseProperty(staff, null, baseData);

        assertEquals(Arrays.asList("dept", "depts"), ids(fields));
        assertEquals("b_dept", field(fields, "dept").get(ChoiceFieldPageCustomQueryService.KEY_ENTITYNUM));
        assertEquals("b_dept", field(fields, "depts").get(ChoiceFieldPageCustomQueryService.KEY_ENTITYNUM));
    }

    @Test
    void customQueryExpandsBaseDataAddsTheIdRowAndAppliesThePermissionFilter() {
        List<String> noDBProps = new ArrayList<>();
        List<Map<String, String>> all = new ChoiceFieldPageCustomQueryService()
                .parsePropertySub(emp, null, new HashMap<>(), "1=1", noDBProps);
        // The count is 9: the 7 fields of parseProperty, plus an ID row, plus org expanded into
        // org.parent. noDBProps is passed empty.
        assertEquals(9, all.size());
        assertTrue(ids(all).containsAll(Arrays.asList("ID", "org.parent", "age")));
        assertEquals(ORG, field(all, "org.parent").get(ChoiceFieldPageCustomQueryService.KEY_ENTITYNUM));
        // The expanded field is labelled with both labels joined by a dot.
        assertEquals("Org.Parent", field(all, "org.parent").get(ChoiceFieldPageCustomQueryService.KEY_NAME));

        List<Map<String, String>> filtered = new ChoiceFieldPageCustomQueryService()
                .parsePropertySub(emp, null, new HashMap<>(), "fieldid ftlike '%g%' and fieldid <> 'flag'", noDBProps);
        // The filter keeps ids containing g except flag, so name, joined and ID go, while
        // org.parent stays because its id contains org.
        assertEquals(Arrays.asList("org", "org.parent", "age", "gender", "tags"), ids(filtered));
    }

    @Test
    void formulaFieldsCarryTheirDataType() {
        // Nine fields come back: unlike parseProperty, this list includes seq and org.parent and
        // has no ID row.
        List<Map<String, String>> fields = new ChoiceFieldPageCustomQueryService().parsePropertyFormula(emp, null, new HashMap<>());
        Map<String, String> types = fields.stream().collect(Collectors.toMap(
                it -> it.get(ChoiceFieldPageCustomQueryService.KEY_ID), it -> it.get(ChoiceFieldPageCustomQueryService.KEY_DAYATYPE)));
        Map<String, String> expected = new HashMap<>();
        expected.put("name", "text");
        expected.put("org", "base");
        expected.put("org.parent", "base");
        expected.put("age", "int");
        expected.put("seq", "text");
        expected.put("gender", "enum");
        expected.put("flag", "boolean");
        expected.put("tags", "enum");
        expected.put("joined", "datetime");
        // Each property kind maps to one type name. Single and multi-select combos both give enum,
        // and a base data field and its expansion both give base.
        assertEquals(expected, types);
    }
}
