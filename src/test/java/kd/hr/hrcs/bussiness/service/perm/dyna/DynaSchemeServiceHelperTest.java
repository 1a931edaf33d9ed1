/*
 * Checks that queryRelDynaScheme finds the schemes whose condition JSON refers to the rule item's
 * id, whether the item comes first or second in the condition list. Scheme names start with a
 * fresh prefix so that schemes saved by other tests can be filtered out.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The schemes whose condition names a rule item. */
class DynaSchemeServiceHelperTest {

    @Test
    void findsSchemesWhoseConditionContainsTheItemId() {
        DynamicObject item = DynaRuleTestData.ruleItem("enum", "hrpi_empjobrel", "joblevel");
        DynamicObject otherItem = DynaRuleTestData.ruleItem("enum", "hrpi_empjobrel", "jobgrade");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynascheme");
        String prefix = "ruleitemscheme" + MemoryStore.nextId();
        // A uses the item alone, B uses it second after the other item, and C uses only the other
        // item; A and B are expected.
        Object[][] schemes = {
                {prefix + "A", DynaRuleTestData.condition("T01", item, "in", "L3")},
                {prefix + "B", DynaRuleTestData.condition("T01 and T02", otherItem, "in", "G1", item, "equals", "L4")},
                {prefix + "C", DynaRuleTestData.condition("T01", otherItem, "in", "G1")},
        };
        for (Object[] scheme : schemes) {
            DynamicObject dyn = helper.generateEmptyDynamicObject();
            dyn.set("name", scheme[0]);
            dyn.set("condition", scheme[1]);
            helper.saveOne(dyn);
        }

        // Sorting makes the assert independent of the order the query returns.
        List<String> names = Arrays.stream(DynaSchemeServiceHelper.queryRelDynaScheme(item.getString("id")))
                .map(d -> d.getString("name")).filter(n -> n.startsWith(prefix)).sorted().collect(Collectors.toList());

        assertEquals(List.of(prefix + "A", prefix + "B"), names);
    }
}
