// Stand-in for the host platform: opens a bill form, new or for a stored pk.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
    private BillOperationStatus billStatus;
    private String billTypeId;

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    /** The bill status; ADDNEW, EDIT and VIEW are also the form's status. */
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (billStatus != null && billStatus.ordinal() <= BillOperationStatus.VIEW.ordinal()) {
            setStatus(OperationStatus.valueOf(billStatus.name()));
        }
    }
}
