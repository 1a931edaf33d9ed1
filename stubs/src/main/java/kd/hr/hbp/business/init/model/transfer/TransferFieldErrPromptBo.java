/* Stand-in for the HR base layer's data transfer: the error of one field of one row. */
package kd.hr.hbp.business.init.model.transfer;

public class TransferFieldErrPromptBo {

    private final String entityNumber;
    private final Object rowPkId;
    private final Object entryRowPkId;
    private final String fieldName;

    public TransferFieldErrPromptBo(String entityNumber, Object rowPkId, Object entryRowPkId, String fieldName) {
        this.entityNumber = entityNumber;
        this.rowPkId = rowPkId;
        this.entryRowPkId = entryRowPkId;
        this.fieldName = fieldName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Object getRowPkId() {
        return rowPkId;
    }

    public Object getEntryRowPkId() {
        return entryRowPkId;
    }

    public String getFieldName() {
        return fieldName;
    }
}
