// Replacement of the maker's shared library: kd.scm.common.ecapi.util.EmalParamsUtil (is the self-built mall opened?).
package kd.scm.common.ecapi.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class EmalParamsUtil {

    /** Throws KDBizException unless a pmm_ecadmit row of the self-built mall has openstatus "2" (opened). */
    public static void checkIsSelfOpened() {
        QFilter filter = new QFilter("platform", "=", EcPlatformEnum.ECPLATFORM_SELF.getVal())
                .and(new QFilter("openstatus", "=", "2"));
        if (!QueryServiceHelper.exists("pmm_ecadmit", filter.toArray())) {
            throw new KDBizException(ResManager.loadKDString("自建商城未开通，请先在电商准入中开通自建商城。",
                    "EmalParamsUtil_0", "scm-common"));
        }
    }
}
