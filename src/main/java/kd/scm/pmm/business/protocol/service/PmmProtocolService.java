package kd.scm.pmm.business.protocol.service;

import java.util.List;
import java.util.Map;

import kd.scm.pmm.business.protocol.entity.PmmProtocolEntity;

/**
 * 采购协议服务
 */
public interface PmmProtocolService {

    /**
     * 按 id 取协议，按传入顺序返回
     */
    Map<Long, PmmProtocolEntity> getProtocols(List<Long> protocolIds);
}
