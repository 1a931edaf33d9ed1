/*
 * Stand-in for the host platform's code rules: the rule of an entity is read from "bos_coderule"
 * (entity, prefix, seriallength); numbers are the prefix plus a per-entity serial, zero-padded.
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SERIALS = new ConcurrentHashMap<>();

    /**
     * orgId and dataEntity go unread: the rule is matched by entity number alone, unlike the
     * platform's org-aware stored rules, and getNumber's serials live only in memory, starting
     * again at 1 in each run.
     */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = new HRBaseServiceHelper("bos_coderule").queryOriginalOne("prefix,seriallength",
                new QFilter[]{new QFilter("entity", "=", entityNumber)});
        return rule == null ? null : new CodeRuleInfo(entityNumber, rule.getString("prefix"), rule.getInt("seriallength"));
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        long serial = SERIALS.computeIfAbsent(codeRule.getEntityNumber(), key -> new AtomicLong()).incrementAndGet();
        String text = String.valueOf(serial);
        StringBuilder number = new StringBuilder(codeRule.getPrefix() == null ? "" : codeRule.getPrefix());
        for (int i = text.length(); i < codeRule.getSerialLength(); i++) {
            number.append('0');
        }
        return number.append(text).toString();
    }
}
