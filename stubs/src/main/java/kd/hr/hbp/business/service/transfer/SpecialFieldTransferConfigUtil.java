/*
 * Stand-in for the HR base layer's data transfer: turns base data ids into their business key
 * values (export) and key values back into ids of this environment (import), over the store.
 */
package kd.hr.hbp.business.service.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;

public class SpecialFieldTransferConfigUtil {

    /** "entity|id" -> key field -> value, in key-field order, for the objects found. */
    public static Map<String, Map<String, Object>> getBaseDataKeyValueMap(Set<String> entityNumbers,
            Map<String, List<Object>> idsByEntity, ITransferConfPostMicroService service) {
        Map<String, String> keyFields = service.queryEntityKeyFields(entityNumbers);
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (String entityNumber : entityNumbers) {
            List<Object> ids = idsByEntity.getOrDefault(entityNumber, new ArrayList<>());
            String[] fields = keyFields.get(entityNumber).split(",");
            for (DynamicObject object : MemoryStore.load(entityNumber, new QFilter[]{new QFilter("id", "in", ids)}, null, -1)) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String field : fields) {
                    values.put(field, object.get(field));
                }
                result.put(entityNumber + "|" + object.getPkValue(), values);
            }
        }
        return result;
    }

    /** entity -> (key values joined with "|" in key-field order) -> id, for the objects found. */
    public static Map<String, Map<String, String>> queryDataResultMap(Map<String, Map<String, Set<Object>>> keyFieldValues) {
        Map<String, Map<String, String>> result = new HashMap<>();
        keyFieldValues.forEach((entityNumber, values) -> {
            List<String> fields = new ArrayList<>(values.keySet());
            QFilter[] filters = fields.stream().map(field -> new QFilter(field, "in", values.get(field)))
                    .toArray(QFilter[]::new);
            Map<String, String> ids = new HashMap<>();
            for (DynamicObject object : MemoryStore.load(entityNumber, filters, null, -1)) {
                String key = fields.stream().map(field -> String.valueOf(object.get(field)))
                        .collect(Collectors.joining("|"));
                ids.put(key, String.valueOf(object.getPkValue()));
            }
            result.put(entityNumber, ids);
        });
        return result;
    }

    public static void addErrorMsg(String entityNumber, RowDataBean row, FieldBean field,
            Map<Object, List<TransferFieldErrPromptBo>> errors, ITransferConfPostMicroService service) {
        addErrorMsg(entityNumber, row, null, field, errors, service);
    }

    public static void addErrorMsg(String entityNumber, RowDataBean row, RowDataBean entryRow, FieldBean field,
            Map<Object, List<TransferFieldErrPromptBo>> errors, ITransferConfPostMicroService service) {
        errors.computeIfAbsent(row.getRowPkId(), k -> new ArrayList<>())
                .add(service.generatedErrPrompt(entityNumber, row, entryRow, field));
    }
}
