/* Stand-in for the HR base layer's data transfer: what the transfer framework offers to a converter of special fields. */
package kd.hr.hbp.business.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public interface ITransferConfPostMicroService {

    /** The rows handed back with the field errors found, keyed by row id. */
    HRMServiceResult buildReturnData(List<RowDataBean> rows, Map<Object, List<TransferFieldErrPromptBo>> errors);

    TransferFieldErrPromptBo generatedErrPrompt(String entityNumber, RowDataBean row, RowDataBean entryRow,
            FieldBean field);

    /** Per entity, its business key fields joined with ",". */
    Map<String, String> queryEntityKeyFields(Set<String> entityNumbers);
}
