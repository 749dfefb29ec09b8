// Replacement of the maker's shared library: kd.scm.common.store.SRMStoreDataTraceHelper, saves data and logs a trace of it.
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {
    private static final Log log = LogFactory.getLog(SRMStoreDataTraceHelper.class);

    public static void saveStoreData(DynamicObject[] objects) {
        SaveServiceHelper.save(objects);
        for (DynamicObject object : objects) {
            log.info("store data trace: " + object.getDataEntityType().getName() + " " + object.getPkValue());
        }
    }
}
