/*
 * Looks up hrcs_prompt rows by their numbers through a single shared helper.
 */
package kd.hr.hrcs.bussiness.servicehelper.prompt;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 提示文案查询
 */
public class PromptServiceHelper {

    private static final HRBaseServiceHelper PROMPT_HELPER = new HRBaseServiceHelper("hrcs_prompt");

    public static DynamicObject[] getPrompts(Set<String> numbers) {
        // Only id and number are loaded; numbers with no prompt simply yield no row.
        return PROMPT_HELPER.query("id,number", new QFilter[]{new QFilter("number", "in", numbers)});
    }
}
