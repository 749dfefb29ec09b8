/*
 * Queries pmm_protocol headers by id and returns them in a map ordered like the input list,
 * leaving out ids that have no row.
 */
package kd.scm.pmm.business.protocol.service.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pmm.business.protocol.entity.PmmProtocolEntity;
import kd.scm.pmm.business.protocol.service.PmmProtocolService;

/**
 * 采购协议服务的标准实现
 */
public class PmmProtocolServiceImpl implements PmmProtocolService {

    @Override
    public Map<Long, PmmProtocolEntity> getProtocols(List<Long> protocolIds) {
        // The first pass indexes the query rows by id, so the order in which the query returns
        // rows does not matter.
        Map<Long, PmmProtocolEntity> found = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pmm_protocol", "id,effectdate,invaliddate",
                new QFilter("id", "in", protocolIds).toArray())) {
            found.put(row.getLong("id"), new PmmProtocolEntity(row.getLong("id"), row.getDate("effectdate"), row.getDate("invaliddate")));
        }
        // 保持传入顺序，调用方取第一个协议
        Map<Long, PmmProtocolEntity> res = new LinkedHashMap<>(16);
        // Ids are read as Object and parsed through their string form, so each must print as a
        // decimal long. A repeated id keeps its first position, e.g. input 7, 3, 7 with both found
        // gives the order 7, 3.
        for (Object protocolId : protocolIds) {
            PmmProtocolEntity protocol = found.get(Long.valueOf(String.valueOf(protocolId)));
            if (protocol != null) {
                res.put(protocol.getId(), protocol);
            }
        }
        return res;
    }
}
