// Replacement of the integration service (isc/iscb IscFlowService) that PmmEcProdAuditEdit calls: it would
// run an integration flow against an e-commerce platform, which is not here; it checks the flow number and
// takes the run (the host prints the call).
package kd.isc.iscb;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.dataentity.utils.StringUtils;

public class IscFlowService {

    /** Starts flow flowNumber with its arguments; a blank number names no flow. */
    public Object execute(String flowNumber, List<Object> args) {
        if (StringUtils.isBlank(flowNumber)) {
            throw new KDBizException("no integration flow for these goods");
        }
        return null;
    }
}
