// Replacement of the maker's shared library: kd.scm.common.util.CommonUtil (checks of operation results).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommonUtil {

    /** Throws a KDBizException carrying the error details when the operation did not succeed. */
    public static void check(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            String details = ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
            throw new KDBizException(details.isEmpty() ? result.getMessage() : details);
        }
    }
    /** A value as BigDecimal; null or blank reads as zero. */
    public static java.math.BigDecimal getBigDecimalPro(Object value) {
        return value == null || "".equals(value.toString().trim()) ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(value.toString().trim());
    }

    /** A new object of the entity with its defaults filled in. */
    public static DynamicObject createDefaultDyn(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }
}
