/*
 * Stand-in for the HR base layer's data transfer framework: the service it hands to converters.
 * The business key of every entity is its "number"; the result succeeds when no row has an error
 * and carries the rows and the errors.
 */
package kd.hr.hbp.business.init;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public class TransferConfPostMicroService implements ITransferConfPostMicroService {

    @Override
    public HRMServiceResult buildReturnData(List<RowDataBean> rows, Map<Object, List<TransferFieldErrPromptBo>> errors) {
        HRMServiceResult result = new HRMServiceResult();
        result.setSuccess(errors.isEmpty());
        Map<String, Object> data = new HashMap<>();
        data.put("rows", rows);
        data.put("errors", errors);
        result.setReturnData(data);
        return result;
    }

    @Override
    public TransferFieldErrPromptBo generatedErrPrompt(String entityNumber, RowDataBean row, RowDataBean entryRow,
            FieldBean field) {
        return new TransferFieldErrPromptBo(entityNumber, row.getRowPkId(),
                entryRow == null ? null : entryRow.getRowPkId(), field.getFieldName());
    }

    @Override
    public Map<String, String> queryEntityKeyFields(Set<String> entityNumbers) {
        Map<String, String> keyFields = new LinkedHashMap<>();
        for (String entityNumber : entityNumbers) {
            keyFields.put(entityNumber, "number");
        }
        return keyFields;
    }
}
