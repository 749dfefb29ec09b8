/*
 * Holds only the id of a sellable region, set once at construction, which may be null.
 */
package kd.scm.pmm.business.prodpool.entity;

/**
 * 商品目录的可售区域（地址）
 */
public class PmmProdPoolRegion {
    private final Long id;

    public PmmProdPoolRegion(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
