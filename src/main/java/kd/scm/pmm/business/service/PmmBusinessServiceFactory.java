/*
 * Keeps a static registry from service interface to implementation key to instance, filled once in
 * the static block with one STANDARD instance per service. Lookups hand every caller the same
 * shared instance, typed as Object, so callers cast it to the interface they asked for.
 */
package kd.scm.pmm.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.prodaudit.service.impl.PmmProdAuditServiceImpl;
import kd.scm.pmm.business.prodpool.service.PmmProdPoolService;
import kd.scm.pmm.business.prodpool.service.impl.PmmProdPoolServiceImpl;
import kd.scm.pmm.business.protocol.service.PmmProtocolService;
import kd.scm.pmm.business.protocol.service.impl.PmmProtocolServiceImpl;

/**
 * 业务服务工厂：接口 -> 实现标识 -> 实现
 */
public class PmmBusinessServiceFactory {

    private static final String STANDARD = "STANDARD";

    /**
     * Written only by register, which only the static block calls, so the map is fixed after class
     * initialisation.
     */
    private static final Map<Class<?>, Map<String, Object>> SERVICES = new HashMap<>(8);

    static {
        register(PmmProdAuditService.class, new PmmProdAuditServiceImpl());
        register(PmmProdPoolService.class, new PmmProdPoolServiceImpl());
        register(PmmProtocolService.class, new PmmProtocolServiceImpl());
    }

    private static void register(Class<?> serviceClass, Object service) {
        // Registering the same interface again replaces its STANDARD instance.
        SERVICES.computeIfAbsent(serviceClass, k -> new HashMap<>(4)).put(STANDARD, service);
    }

    /**
     * 取指定实现，没有时抛出异常
     */
    public static Object getServiceThrowable(Class<?> serviceClass, String implKey) {
        // An unknown interface falls back to an empty map, so an unknown interface and an unknown
        // key end in the same exception; a null serviceClass reaches getName in the message and
        // throws NullPointerException.
        Object service = SERVICES.getOrDefault(serviceClass, new HashMap<>(0)).get(implKey);
        if (service == null) {
            throw new KDBizException("service not found: " + serviceClass.getName() + "/" + implKey);
        }
        return service;
    }

    /**
     * 取默认（标准）实现
     */
    public static Object serviceOf(Class<?> serviceClass) {
        return getServiceThrowable(serviceClass, STANDARD);
    }
}
