// Replacement of the maker's shared library: kd.scm.malcore.domain.Sku, one goods (SKU) handed to the SPU write-back.
package kd.scm.malcore.domain;

import java.util.Set;

public class Sku {
    private Long id;
    private String number;
    private String spu;
    private Long createOrg;
    private Long supplier;
    private Set<Long> baseAttributeValues;
    private Set<Long> saleAttributeValues;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSpu() {
        return spu;
    }

    public void setSpu(String spu) {
        this.spu = spu;
    }

    public Long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(Long createOrg) {
        this.createOrg = createOrg;
    }

    public Long getSupplier() {
        return supplier;
    }

    public void setSupplier(Long supplier) {
        this.supplier = supplier;
    }

    public Set<Long> getBaseAttributeValues() {
        return baseAttributeValues;
    }

    public void setBaseAttributeValues(Set<Long> baseAttributeValues) {
        this.baseAttributeValues = baseAttributeValues;
    }

    public Set<Long> getSaleAttributeValues() {
        return saleAttributeValues;
    }

    public void setSaleAttributeValues(Set<Long> saleAttributeValues) {
        this.saleAttributeValues = saleAttributeValues;
    }
}
