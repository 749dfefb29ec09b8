/*
 * A mutable, serializable bean of parameters for one e-commerce initialisation run: platform and
 * access settings, mall account, default currency, unit, supplier, invoice and payment type ids, a
 * goods count limit, task and result ids and several switches. Every field has a plain getter and
 * setter with no checks, so values are kept exactly as given and nothing is validated or defaulted
 * here. Reference ids are boxed Long and stay null until set, while ecInitResultId, skuNum and the
 * boolean switches are primitives that read 0 or false until set. No field is transient, so Java
 * serialization carries every value, the account fields included.
 */
package kd.scm.pmm.common.ecinit.entity;

import java.io.Serializable;

/**
 * 电商初始化入参：由初始化向导填写，作为自定义参数"EcInitializeArgs"交给初始化运行界面。
 */
public class EcInitializeArgs implements Serializable {

    /**
     * A fixed version number lets instances serialized earlier still be read after compatible
     * field changes; changing it makes those earlier instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** 商城准入ID */
    private Long id;
    /** 电商平台 */
    private String platform;
    /** 外部电商选品开关 */
    private boolean externalSearch;
    /** 客户端key */
    private String clientId;
    /** 客户端secret */
    private String secretId;
    /** 开票组织编码 */
    private String invoiceOrgCode;
    /** 采购组织 */
    private Long companyorgId;
    /** 商城账号 */
    private String userAccount;
    /** 商城密码（已解密） */
    private String userPwd;
    /** 币种 */
    private Long currencyId;
    /** 计量单位 */
    private Long unitId;
    /** 供应商 */
    private Long supplierId;
    /** 邮箱 */
    private String email;
    /** 开票类型 */
    private Long invoicetypeId;
    /** 支付方式 */
    private Long paytypeId;
    /** 商品数量上限 */
    private int skuNum;
    /** URL */
    private String url;
    /** env */
    private String env;
    /** 商城初始化配置任务ID */
    private Long taskConfigId;
    /** 本次初始化结果ID */
    private long ecInitResultId;
    /** 忽略错误 */
    private boolean ignoreExcetions;
    /** 电商订单请求转采购申请 */
    private boolean enableOrderRequest;
    /** 新版电商对账开票 */
    private boolean enableNewEcCheckInvoice;

    /**
     * Null until setId is called, so a caller that unboxes it to long gets a NullPointerException
     * on an unset instance.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isExternalSearch() {
        return externalSearch;
    }

    public void setExternalSearch(boolean externalSearch) {
        this.externalSearch = externalSearch;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public String getInvoiceOrgCode() {
        return invoiceOrgCode;
    }

    public void setInvoiceOrgCode(String invoiceOrgCode) {
        this.invoiceOrgCode = invoiceOrgCode;
    }

    /**
     * Null until set, like the other Long ids; callers must check before unboxing.
     */
    public Long getCompanyorgId() {
        return companyorgId;
    }

    public void setCompanyorgId(Long companyorgId) {
        this.companyorgId = companyorgId;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    /**
     * Returns the value exactly as it was set; no decoding or transformation happens in this
     * class.
     */
    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getInvoicetypeId() {
        return invoicetypeId;
    }

    public void setInvoicetypeId(Long invoicetypeId) {
        this.invoicetypeId = invoicetypeId;
    }

    public Long getPaytypeId() {
        return paytypeId;
    }

    public void setPaytypeId(Long paytypeId) {
        this.paytypeId = paytypeId;
    }

    /**
     * Reads 0 when never set, and since no range check is done, zero or negative limits pass
     * through as given.
     */
    public int getSkuNum() {
        return skuNum;
    }

    public void setSkuNum(int skuNum) {
        this.skuNum = skuNum;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    /**
     * Boxed Long, so an unset task config id reads as null.
     */
    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    /**
     * A primitive long, so an unset result id reads as 0 rather than null, unlike the boxed ids.
     */
    public long getEcInitResultId() {
        return ecInitResultId;
    }

    public void setEcInitResultId(long ecInitResultId) {
        this.ecInitResultId = ecInitResultId;
    }

    /**
     * False unless set; the getter and setter names keep the field's spelling, so the bean
     * property is named ignoreExcetions.
     */
    public boolean isIgnoreExcetions() {
        return ignoreExcetions;
    }

    public void setIgnoreExcetions(boolean ignoreExcetions) {
        this.ignoreExcetions = ignoreExcetions;
    }

    public boolean isEnableOrderRequest() {
        return enableOrderRequest;
    }

    public void setEnableOrderRequest(boolean enableOrderRequest) {
        this.enableOrderRequest = enableOrderRequest;
    }

    public boolean isEnableNewEcCheckInvoice() {
        return enableNewEcCheckInvoice;
    }

    public void setEnableNewEcCheckInvoice(boolean enableNewEcCheckInvoice) {
        this.enableNewEcCheckInvoice = enableNewEcCheckInvoice;
    }
}
