// Replacement of the maker's shared library: kd.scm.common.util.BaseDataViewDetailUtil (opening a referenced record for viewing).
package kd.scm.common.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class BaseDataViewDetailUtil {

    /** Opens record pkId of entity in form formId, read only, in a modal window. */
    public static FormShowParameter buildShowParam(Object pkId, String formId, String entity) {
        return BillFormUtil.assembleShowBillFormParam(formId, ShowType.Modal, OperationStatus.VIEW, pkId, null, null);
    }
}
