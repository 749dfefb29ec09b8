package kd.scm.pmm.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Commands on product pools (pmm_prodpool).
 */
public interface ProdPoolCommandService {

    /**
     * Saves the given new pools and brings them to the audited state. Throws when a step fails,
     * so that the caller's transaction rolls back.
     */
    void auditProdPool(List<DynamicObject> prodPools);
}
