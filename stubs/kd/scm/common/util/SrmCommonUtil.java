// Replacement of the maker's shared library: kd.scm.common.util.SrmCommonUtil (default org of a new record, the single selected list row).
package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;

public class SrmCommonUtil {

    /** Sets the record's org to the current org. */
    public static void setOrgDefaultValue(IDataModel model) {
        model.setValue("org", RequestContext.get().getOrgId());
    }

    /** The pk of the one selected row; 0, with a tip, when no row or several rows are selected. */
    public static long getBillSelectedId(IFormView view, BillList billList) {
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "SrmCommonUtil_0", "scm-common"));
            return 0L;
        }
        return Long.parseLong(String.valueOf(rows.get(0).getPrimaryKeyValue()));
    }
}
