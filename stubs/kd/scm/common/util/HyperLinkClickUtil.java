// Replacement of the maker's shared library: kd.scm.common.util.HyperLinkClickUtil (opens the supplier view of a list row).
package kd.scm.common.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HyperLinkClickUtil {

    /** Opens, read-only in a new tab, the targetFormId record of the supplier of the list's focus row. */
    public static void MallSupplierView(IFormView listView, String entity, String supplierField, String pkField,
            String targetFormId) {
        Object pk = ((IListView) listView).getFocusRowPkId();
        DynamicObject row = QueryServiceHelper.queryOne(entity, supplierField, new QFilter(pkField, "=", pk).toArray());
        DynamicObject target = row == null ? null : QueryServiceHelper.queryOne(targetFormId, "id",
                new QFilter(supplierField, "=", row.getLong(supplierField)).toArray());
        if (target == null) {
            listView.showTipNotification(ResManager.loadKDString("该供应商无商家注册信息。", "HyperLinkClickUtil_0", "scm-common"));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(targetFormId);
        parameter.setPkId(target.getLong("id"));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listView.showForm(parameter);
    }
}
