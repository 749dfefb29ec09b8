/*
 * Wraps one protocol entry row, reading its id, material id and auxpty id once, and keeps the row
 * itself for other fields.
 */
package kd.scm.pmm.business.protocol.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 协议清单行（协议分录）信息：分录 id、物料、辅助属性，以及分录本身（取序号、价格等展示字段）
 */
public class PmmProtocolItemInfo {
    private final long id;
    private final long materialId;
    private final long auxptyId;
    private final DynamicObject entry;

    /**
     * The entry must not be null. The three ids are copied now, so later changes to the row do not
     * reach them, while getEntry still returns the live row.
     */
    public PmmProtocolItemInfo(DynamicObject entry) {
        this.entry = entry;
        this.id = entry.getLong("id");
        this.materialId = entry.getLong("material_id");
        this.auxptyId = entry.getLong("auxpty_id");
    }

    public long getId() {
        return id;
    }

    public long getMaterialId() {
        return materialId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }

    public DynamicObject getEntry() {
        return entry;
    }
}
