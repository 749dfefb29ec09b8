/*
 * An immutable protocol header holding its id and its effective and invalid dates as given; the
 * getters hand back the same Date objects, which may be null.
 */
package kd.scm.pmm.business.protocol.entity;

import java.util.Date;

/**
 * 采购协议（表头）
 */
public class PmmProtocolEntity {
    private final long id;
    private final Date effectdate;
    private final Date invaliddate;

    public PmmProtocolEntity(long id, Date effectdate, Date invaliddate) {
        this.id = id;
        this.effectdate = effectdate;
        this.invaliddate = invaliddate;
    }

    public long getId() {
        return id;
    }

    public Date getEffectdate() {
        return effectdate;
    }

    public Date getInvaliddate() {
        return invaliddate;
    }
}
