// Replacement of the maker's shared library: kd.scm.common.util.BillFormUtil (show parameters for forms, and the selected list row).
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillFormUtil {

    /** A bill of formId in the given status; pk 0 (or null) opens no stored bill. */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType,
            OperationStatus status, Object pkId, Map<String, Object> params, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(status);
        if (pkId != null && !"0".equals(String.valueOf(pkId))) {
            parameter.setPkId(pkId);
        }
        fill(parameter, formId, params, closeCallBack, showType);
        return parameter;
    }

    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params,
            CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        fill(parameter, formId, params, closeCallBack, showType);
        return parameter;
    }

    /** The list of formId's records. */
    public static ListShowParameter assembleShowListFormParam(String formId, Map<String, Object> params,
            CloseCallBack closeCallBack, ShowType showType) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        fill(parameter, "bos_list", params, closeCallBack, showType);
        return parameter;
    }

    private static void fill(FormShowParameter parameter, String formId, Map<String, Object> params,
            CloseCallBack closeCallBack, ShowType showType) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
    }

    /** The whole stored object of the first selected row of a list view, or null when none is selected. */
    public static DynamicObject getSelectData(IFormView listView, String entity) {
        Object[] pks = ((IListView) listView).getSelectedRows().getPrimaryKeyValues();
        if (pks.length == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pks[0], entity);
    }
}
