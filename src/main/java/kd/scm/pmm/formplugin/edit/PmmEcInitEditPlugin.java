/*
 * Runs a multi-tab wizard that sets up an e-commerce mall connection. It fills the form from the
 * custom parameters it was opened with and lets each "next" step through only after checks: the
 * agreement box, an administrative-division count, and a confirmation for certain switches. It
 * also validates an uploaded goods-class Excel template. At the end it packs the form values into
 * an EcInitializeArgs, opens the pmm_inittaskrunning modal in the parent view, and closes itself.
 * The "currentstep" model value, the "tabap" tab and the "wizardap" wizard are moved together by
 * next() and previous(), while the page cache carries the uploaded file URL, the template options
 * and the header field lists between callbacks.
 */
package kd.scm.pmm.formplugin.edit;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Operations;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.AESUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;

/**
 * 电商初始化编辑界面插件
 */
public class PmmEcInitEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UploadListener {
	/**
	 * Callback id used both when afterDoOperation raises the confirm dialog and when
	 * confirmCallBack checks it; if the two differ, a confirmed step never advances.
	 */
	private static final String CONFIRM_EXTERNAL_SEARCH = "confirm_external_search";
	private static Log log = LogFactory.getLog(PmmEcInitEditPlugin.class);
    /**
     * Tab page keys of the wizard; setBtnVisible treats TABPAGEAP1 as the first page (no back
     * button) and TABPAGEAP6 as the last page (OK instead of next).
     */
    public static final String TABPAGEAP1 = "tabpageap1";
    public static final String TABPAGEAP2 = "tabpageap2";
    public static final String TABPAGEAP3 = "tabpageap3";
    public static final String TABPAGEAP4 = "tabpageap4";
    public static final String TABPAGEAP5 = "tabpageap5";
    private static final String TABPAGEAP6 = "tabpageap6";
    /**
     * Entity whose import template is checked on upload and whose save and importdata operations
     * are passed to the import task.
     */
    private static final String billFormId = "mdr_goodsclass";
    private static final String FILEPANEL = "filepanel";
    private static final String FILEPATH = "filepath";
    /**
     * Page-cache keys filled from the template's comment row; only SetNULL is read back by
     * getImportParams, while OverrideEntry is always sent there as "false".
     */
    private static final String OPTION_OVERRIDEENTRY = "OverrideEntry";
    private static final String OPTION_SETNULL = "SetNULL";
    /**
     * One error text reused for every template-format failure in upload, both as a thrown message
     * and as a dialog title.
     */
    private final String MSG = ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。 请检查数据模板：1、数据模板与单据实体是否匹配；2、数据模板是否在第一个工作表。", "PmmEcInitEditPlugin_0", "scm-pmm-formplugin", new Object[0]);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The license gate runs before the form opens, so a cancelled open never reaches the data
        // events below.
        super.preOpenForm(e);
        // 校验许可
        boolean flag = ParamConfigUtil.getBooleanParamConfig("checkLic");
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMLJD");
        // Opening is cancelled only when the license group check fails and the "checkLic"
        // parameter is also false, so a true parameter lets the form open without a license.
        if (!checkResult.getHasLicense() && !flag) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 默认隐藏上一步、确定按钮
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // The back button shows on every tab except the first; OK, the file panel and both
        // check-result panels always start hidden and are revealed later by setBtnVisible, upload
        // and the check click.
        if (TABPAGEAP1.equals(currentTab)) {
            getView().setVisible(false, new String[]{"btnpre"});
        } else {
            getView().setVisible(true, new String[]{"btnpre"});
        }
        getView().setVisible(false, new String[]{"btnok"});
        getView().setVisible(false, new String[]{"filepanel"});
        getView().setVisible(false, new String[]{"successpanel"});
        getView().setVisible(false, new String[]{"faildpanel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 界面初始值赋值
        Object platform = getCustomParam("platform");
        // 平台
        this.getModel().setValue("platform", platform);
        // 账号
        this.getModel().setValue("clientid", this.getCustomParam("clientid"));
        // 密码
        this.getModel().setValue("clientsecret", this.getCustomParam("clientsecret"));
        // 账号
        this.getModel().setValue("mallaccount", this.getCustomParam("mallaccount"));
        // 密码
        try {
            // The password parameter is expected to be encrypted; if decrypting throws, the raw
            // parameter value is put in the field instead, so a plain value still fills it.
            String passWord = AESUtil.decryptToStringNew((String)this.getCustomParam("mallpwd"));
            this.getModel().setValue("mallpwd", passWord);
        } catch (Exception exception) {
            log.info(ExceptionUtil.getStackTrace(exception));
            this.getModel().setValue("mallpwd", (String)this.getCustomParam("mallpwd"));
        }
        // 采购组织
        this.getModel().setValue("companyorg", this.getCustomParam("companyorg"));
        // 开票归属组织编号
        this.getModel().setValue("invoiceorgcode", this.getCustomParam("invoiceorgcode"));
        // 币种
        this.getModel().setValue("currency", this.getCustomParam("currency"));
        // 计量单位
        this.getModel().setValue("mesureunits", this.getCustomParam("mesureunits"));
        // 供应商
        this.getModel().setValue("malsupplier", this.getCustomParam("malsupplier"));
        // 邮箱
        this.getModel().setValue("emalemail", this.getCustomParam("emalemail"));
        // 发票类型
        this.getModel().setValue("invoicetype", this.getCustomParam("invoicetype"));
        // 支付方式
        this.getModel().setValue("paytype", this.getCustomParam("paytype"));
        // 商品上限
        this.getModel().setValue("skunum", this.getCustomParam("skunum"));
        // 商城准入ID
        this.getModel().setValue("ecadmit", this.getCustomParam("id"));
        // 商城初始化配置ID
        this.getModel().setValue("config", this.getCustomParam("config"));

        // 设置引入任务配置界面
        BaseShowParameter bsp = new BaseShowParameter();
        // 设置编辑界面ID。
        bsp.setFormId("pmm_initconfigtask_edit");
        // 设置数据主键ID。
        bsp.setPkId(getCustomParam("config"));
        // 设置打开方式为嵌入容器。
        bsp.getOpenStyle().setShowType(ShowType.InContainer);
        // 设置响应容器控件的Key。
        bsp.getOpenStyle().setTargetKey("flex_configedit");
        // 使用IFormView接口的showForm方法打开界面。 
        this.getView().showForm(bsp);

        // 电商平台名称
        Label ecTypeName = this.getControl("ectypename");
        // Both labels show the platform's display name, resolved from the platform code through
        // EcPlatformEnum.fromVal.
        ecTypeName.setText(EcPlatformEnum.fromVal(Parser.toString(platform)).getName());
        Label ecTypeName1 = this.getControl("ectypename1");
        ecTypeName1.setText(EcPlatformEnum.fromVal(Parser.toString(platform)).getName());

        // 当前步骤
        Tab tab = this.getView().getControl("tabap");
        // Seeds currentstep, which next() and previous() later move by one and afterDoOperation
        // compares with 3.
        this.getModel().setValue("currentstep", Integer.getInteger(tab.getKey().substring(tab.getKey().length() - 1)));

        // 京东平台默认开启外部电商选品
        if(EcPlatformEnum.ECPLATFORM_JD.getVal().equals(Parser.toString(platform))) {
        	// Only the ECPLATFORM_JD platform code switches external search on here; other
        	// platforms keep the field's default.
        	this.getModel().setValue("external_search", true);
        }
    }

    public Object getCustomParam(String key) {
        // 入参获取
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Looks the key up in the custom parameters this form was opened with; every initial field
        // value and the admission id used by the supplier filter come through here.
        return params.get(key);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit invoiceTypeEdit = this.getControl("invoicetype");
        BasedataEdit paytype = this.getControl("paytype");
        BasedataEdit malSupplier = this.getControl("malsupplier");
        // All three base data fields share beforeF7Select, which tells them apart by property
        // name.
        invoiceTypeEdit.addBeforeF7SelectListener(this::beforeF7Select);
        paytype.addBeforeF7SelectListener(this::beforeF7Select);
        // 查询供应商时，排除已被其他非自建平台准入使用的供应商
        malSupplier.addBeforeF7SelectListener(this::beforeF7Select);
        // btnnext gets both item-click and click listeners, so beforeClick can cancel leaving tabs
        // 1 and 2.
        this.addItemClickListeners(new String[]{"btnnext"});
        this.addClickListeners(new String[]{"btnok", "btnresetfile", "updatesteps", "btnnext", "update", "check", "downloadexcel"});

        Image uploadImage = this.getControl("btnupload");
        // Uploads on the image control are routed to upload(UploadEvent), which validates the
        // template.
        uploadImage.addUploadListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // The current platform code; invoice types and pay types offered in the picker are limited
        // to those of the same platform.
        String emalType = (String)this.getModel().getValue("platform");
        if (name.equalsIgnoreCase("invoicetype")) {
            // 开票类型过滤
            qFilters.add(new QFilter("emaltype", "=", emalType));
        }
        if (name.equalsIgnoreCase("paytype")) {
            // 支付方式过滤
            qFilters.add(new QFilter("entryentity.emalpaytypenumber.emaltype", "=", emalType));
        }
        if (name.equals("malsupplier")) {
            Set<Long> existSupplierIdSet = new HashSet<>(16);
            // Collects suppliers already used by other admissions, meaning any admission whose id
            // differs from this form's "id" parameter and whose platform is not the self-built
            // one.
            DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),"pmm_ecadmit", "malsupplier.id", new QFilter[]{new QFilter("id", "!=", getCustomParam("id")).and("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal())}, null);
            try {
                for (Row row : dataSet) {
                    existSupplierIdSet.add(row.getLong("malsupplier.id"));
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            // Example: if another non-self admission uses supplier 1001, the picker lists only
            // suppliers with mallstatus 'B' other than 1001.
            qFilters.add(new QFilter("mallstatus", "=", 'B').and("id", "not in" ,existSupplierIdSet));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        switch (((Control)evt.getSource()).getKey()) {
            case "btnresetfile":
                // 重新上传单据类型数据模板事件处理
                this.getModel().setValue("filename", "");
                this.getModel().setValue(FILEPATH, "");
                // 获取文件访问服务实例
                FileService service = FileServiceFactory.getAttachmentFileService();
                // 删除已上传的文件
                service.delete(this.getPageCache().get("file_url"));
                this.getView().setVisible(false, new String[]{FILEPANEL});
                this.getView().setVisible(true, new String[]{"uploadpanel"});
                break;
            case "check":
                // 检测行政区划数据量是否超出限制
                boolean isPass = this.checkAdmindivisionData();
                this.getModel().setValue("ispass", isPass);
                this.getView().setVisible(!isPass, new String[]{"faildpanel"});
                this.getView().setVisible(isPass, new String[]{"successpanel"});
                break;
            case "update":
                // 打开行政区划列表进行维护
                this.getView().showForm(BillFormUtil.assembleShowListFormParam("bd_admindivision",null, null, ShowType.MainNewTabPage));
                break;
            case "updatesteps":
                this.getView().openUrl("https://forum.example/article/200248086084666112");
                break;
            case "downloadexcel":
                // Opens the template download page for the current platform; platforms other than
                // 3, 5, 6 and 9 get an empty address from getDownloadExcelUrl.
                this.getView().openUrl(this.getDownloadExcelUrl(getValueFromModel("platform", String.class)));
                break;
            default:
                break;
        } 
    }
	
	/**
	 * 检查行政区划数
	 *
	 * @return true 未超出限制，校验通过 false 超出限制，校验未通过
	 */
	private boolean checkAdmindivisionData() {
		// 已启用
		QFilter enableFilter = new QFilter("enable", "=", "1");
		// Counts enabled, system-defined division records of this fixed country id at levels 1 to
		// 3; the check passes when the count is at most 3500, so 3500 passes and 3501 fails.
		QFilter countryFilter = new QFilter("country", "=", 1000001L);
		// 1-3级次
		QFilter levelFilter = new QFilter("level", "in", new ArrayList<Integer>() {{
			add(1);
			add(2);
			add(3);
		}});
		QFilter filter = new QFilter("issystem", "=", "1");
		DataSet ds = QueryServiceHelper.queryDataSet("AbstractAddressMatcher", "bd_admindivision", "id", new QFilter[]{enableFilter, countryFilter, levelFilter, filter}, null);
		try {
			// The DataSet is closed in finally after counting, including when count throws.
			return ds.count("id", true) <= 3500;
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "next":
                int step = getValueFromModel("currentstep", int.class);
                // On step 3 both warnings, when their switches are on, are joined into one confirm
                // dialog and the step advances only in confirmCallBack after Yes; with neither
                // switch on, or on any other step, next() runs at once.
                if (step == 3) {
                    // 启用外部电商选品或新版电商对账开票时，需用户确认后再进入下一步
                    final IDataModel model = this.getModel();
                    DynamicObject dataEntity = model.getDataEntity();
                    StringBuilder msgBuilder = new StringBuilder();
					if (dataEntity.getBoolean("external_search")) {
						msgBuilder.append(ResManager.loadKDString("启用外部电商选品后，电商初始化时仅同步商品分类及品牌，后续通过选品工具陆续将商品同步到企业商品池。确认要开启吗？", "PmmEcInitEditPlugin_9", "scm-pmm-formplugin", new Object[0]))
								  .append(System.lineSeparator());
                    }
                    if (dataEntity.getBoolean("enable_new_eccheckinvoice")) {
                        msgBuilder.append(ResManager.loadKDString("新版电商对账开票参数对所有电商生效，启用前需完成在途的对账开票业务，确认启用吗？", "PmmEcInitEditPlugin_10", "scm-pmm-formplugin", new Object[0]))
                                  .append(System.lineSeparator());
                    }
                    if (msgBuilder.length() > 0) {
                        this.getView().showConfirm(msgBuilder.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_EXTERNAL_SEARCH, this));
                    } else {
                    	this.next();
                    }
                } else {
                	this.next();
                }
                break;
            case "pre":
                // 点击上一步事件
                previous();
                break;
            case "ok":
                // 数据初始化
                if (args.getOperationResult().isSuccess()) {
                    init();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String controlKey = ((Control)evt.getSource()).getKey();
        if (StringUtils.equals("btnnext", controlKey)) {
            // 点下一步按钮，校验当前页签是否满足进入下一步的条件
            Tab tab = this.getView().getControl("tabap");
            String currentTab = tab.getCurrentTab();
            // Tab 1 needs isagreed and tab 2 needs ispass; cancelling the click keeps the user on
            // the tab, and other tabs pass unchecked.
            switch (currentTab) {
                case TABPAGEAP1:
                    if (!Parser.toBoolean(this.getModel().getValue("isagreed"))) {
                        // 判定用户是否已勾选同意条款
                        this.getView().showTipNotification(ResManager.loadKDString("请先勾选“我已阅读并同意”再进行下一步操作。", "PmmEcInitEditPlugin_7", "scm-pmm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                case TABPAGEAP2:
                    if (!Parser.toBoolean(this.getModel().getValue("ispass"))) {
                        // 判定用户是否行政区划校验通过
                        this.getView().showTipNotification(ResManager.loadKDString("行政区划数据校验不通过，请先升级再进行下一步。", "PmmEcInitEditPlugin_8", "scm-pmm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                default:
            }
        }
        if (StringUtils.equals(controlKey, "btnok")) {
            // 必填字段非空校验
            ArrayList<String> keyList = this.getCheckKeyList(getValueFromModel("platform", String.class));
            ArrayList<String> failNameList = new ArrayList<>(keyList.size());
            for (String key : keyList) {
                if(StringUtils.isBlank(Parser.toString(this.getModel().getValue(key)))) {
                    failNameList.add(this.getModel().getDataEntityType().getProperty(key).getDisplayName().get(RequestContext.get().getLang().name()));
                }
            }
            if(failNameList.size() > 0) {
                this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("以下字段：[{0}]不能为空，请检查。", "PmmEcInitEditPlugin_1", "scm-pmm-formplugin", new Object[0]),String.join(",", failNameList)));
                evt.setCancel(true);
                return;
            }
        }
    }

    private ArrayList<String> getCheckKeyList(String platform) {
        // Starts from all 14 required fields and removes per platform code; codes outside the
        // switch keep all 14. Example: "3" drops account, password, email and invoice org code,
        // leaving 10.
        ArrayList<String> keyList= new ArrayList<String>() {
            {
                add("platform");
                add("companyorg");
                add("mallaccount");
                add("mallpwd");
                add("mesureunits");
                add("malsupplier");
                add("clientid");
                add("clientsecret");
                add("emalemail");
                add("invoicetype");
                add("paytype");
                add("skunum");
                add("filepath");
                add("invoiceorgcode");
            }
        };
		// 按平台去除无需校验的字段
		switch (platform) {
			case "2":
			case "7":
				keyList.remove("filepath");
				keyList.remove("emalemail");
				break;
			case "3":
				keyList.remove("mallaccount");
				keyList.remove("mallpwd");
				keyList.remove("emalemail");
				keyList.remove("invoiceorgcode");
				break;
			case "4":
				keyList.remove("filepath");
				keyList.remove("emalemail");
				keyList.remove("invoiceorgcode");
				break;
			case "5":
				keyList.remove("emalemail");
				keyList.remove("invoiceorgcode");
				break;
			case "6":
				keyList.remove("clientid");
				keyList.remove("clientsecret");
				keyList.remove("emalemail");
				keyList.remove("invoiceorgcode");
				break;
			case "8":
				keyList.remove("mallaccount");
				keyList.remove("mallpwd");
				keyList.remove("emalemail");
				keyList.remove("invoiceorgcode");
				keyList.remove("filepath");
				break;
			case "9":
				keyList.remove("mallpwd");
				keyList.remove("emalemail");
				keyList.remove("invoiceorgcode");
				break;
			default:
				break;
		}
        return keyList;
	}

    private String getDownloadExcelUrl(String platform) {
        String downloadExcelUrl = "";
        // Only platforms 3, 5, 6 and 9 have a template page; any other code returns the empty
        // string.
        switch (platform) {
            case "3":
                downloadExcelUrl = "https://docs.example/article/238766959801155584";
                break;
            case "5":
                downloadExcelUrl = "https://docs.example/article/238766204658530560";
                break;
            case "6":
                downloadExcelUrl = "https://docs.example/article/238767211358503168";
                break;
            case "9":
                downloadExcelUrl = "https://docs.example/article/461853796726113024";
                break;
            default:
                break;
        }
		return downloadExcelUrl;
	}

    private void init() {
        // 初始化入参
        EcInitializeArgs args = new EcInitializeArgs();
        // 商城准入ID
        args.setId(getValueFromModel("ecadmit_id", Long.class));
        // 电商平台
        args.setPlatform(getValueFromModel("platform", String.class));
        // 外部电商选品开关
        args.setExternalSearch(getValueFromModel("external_search", boolean.class));
        // 客户端key
        args.setClientId(getValueFromModel("clientid", String.class));
        // 客户端secret
        args.setSecretId(getValueFromModel("clientsecret", String.class));
        // 开票组织编码
        args.setInvoiceOrgCode(getValueFromModel("invoiceorgcode", String.class));
        // 采购组织
        args.setCompanyorgId(getValueFromModel("companyorg_id", Long.class));
        // 商城账号
        args.setUserAccount(getValueFromModel("mallaccount", String.class));
        // 商城密码
        try {
            // The model's password is tried through decryption again; if that throws, the model
            // value is passed on as it is.
            String passWord = AESUtil.decryptToStringNew(getValueFromModel("mallpwd", String.class));
            args.setUserPwd(passWord);
        } catch (Exception exception) {
            log.info(ExceptionUtil.getStackTrace(exception));
            args.setUserPwd(getValueFromModel("mallpwd", String.class));
        }
        // 币种
        args.setCurrencyId(getValueFromModel("currency_id", Long.class));
        // 计量单位
        args.setUnitId(getValueFromModel("mesureunits_id", Long.class));
        // 供应商
        args.setSupplierId(getValueFromModel("malsupplier_id", Long.class));
        // 邮箱
        args.setEmail(getValueFromModel("emalemail", String.class));
        // 开票类型
        args.setInvoicetypeId(getValueFromModel("invoicetype_id", Long.class));
        // 支付方式
        args.setPaytypeId(getValueFromModel("paytype_id", Long.class));
        // 商品数量上限
        args.setSkuNum(getValueFromModel("skunum", int.class));
        // URL
        args.setUrl(this.getView().getPageCache().get("url"));
        // env
        args.setEnv(getValueFromModel("env", String.class));
        // 商城初始化配置任务ID
        args.setTaskConfigId(getValueFromModel("config_id", Long.class));
        // 本次初始化结果ID
        args.setEcInitResultId(DBServiceHelper.genGlobalLongId());
        // 忽略错误
        String ignoreExceptions = Parser.toString(this.getView().getFormShowParameter().getCustomParams().get("ignoreExcetions"));
        if(StringUtils.isNotBlank(ignoreExceptions)) {
            args.setIgnoreExcetions(Boolean.parseBoolean(ignoreExceptions));
        }
        final IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // 电商订单请求转采购申请
        args.setEnableOrderRequest(dataEntity.getBoolean("enable_orderrequest"));
        // 新版电商对账开票
        args.setEnableNewEcCheckInvoice(dataEntity.getBoolean("enable_new_eccheckinvoice"));

        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("EcInitializeArgs", args);
        // 配置参数
        Map<String, Object> importParms = this.getImportParams();
        // 传递导入参数及当前界面入参
        fsp.getCustomParams().putAll(importParms);
        // Import parameters are added first and this form's own parameters after them, so a
        // same-named key from the opening parameters replaces the import value.
        fsp.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        fsp.setShowClose(false);// 隐藏右上角关闭按钮
        fsp.setFormId("pmm_inittaskrunning");// 动态表单标识
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The modal takes this form's close callback and parent page id and is shown from the
        // parent view, because this view closes on the next line.
        fsp.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        fsp.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        this.getView().getParentView().showForm(fsp);
        getView().close();
    }

    private Map<String, Object> getImportParams() {
		Map<String, Object> params = new HashMap<>(16);
		// The save operation passed as OpSave comes from the operations of the entity behind the
		// goods-class form config.
		Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
		params.put("ServiceAppId", "pmm");
		params.put("CheckRightAppId", "pmm");
		params.put("BillFormId", billFormId);
		params.put("ListName", ResManager.loadKDString("商品分类", "PmmEcInitEditPlugin_2", "scm-pmm-formplugin", new Object[0]));
		params.put("ImportPlugin", getImportPlugin(billFormId));
		params.put("Url", this.getModel().getValue(FILEPATH));
		params.put("OpSave", ops.getSave());
		params.put("Type", "overridenew");
		params.put("KeyFields", ",number,standard,");
		params.put("OverrideEntry", "false");
		// SetNULL is the "true"/"false" string that upload cached from the comment row, or null
		// when no comment cell was read.
		params.put("SetNULL", this.getView().getPageCache().get(OPTION_SETNULL));
		params.put("ForUpdateMultiLangFields", "false");

		return params;
	}

	private String getImportPlugin(String entityId) {
		String pluginClass = "kd.bd.pbd.plugin.GoodsInquiryImportOp";
		// Returns the class name of the first enabled plugin in the importdata operation's
		// "plugins" parameter; the fixed class name is used when the parameter map is empty, has
		// no plugins list, or has no enabled plugin.
		AbstractOperate op = FormMetadataCache.getFormOperation(entityId, "importdata");
		if (!CollectionUtils.isEmpty(op.getParameter())) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> plugins = (List<Map<String, Object>>) op.getParameter().get("plugins");
			if (plugins == null) {
				return pluginClass;
			}
			for (Map<String, Object> p : plugins) {
				if (Boolean.TRUE.equals(p.get("Enabled"))) {
					return (String) p.get("ClassName");
				}
			}
		}
		return pluginClass;
	}

    private <T> T getValueFromModel(String key, Class<T> clazz) {
        // clazz only fixes T; the model value is cast, not converted, so the field must already
        // hold a value of the requested type.
        return (T) this.getModel().getValue(key);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is used.
        if (urls.length > 0) {
        	IFormView view = this.getView();
            String url = (String)urls[0];
            // The URL is cached before validation so btnresetfile can delete the file even when
            // validation fails.
            this.getPageCache().put("file_url", url);
            // 后校验导入的数据模板是否合法
            FileService service = FileServiceFactory.getAttachmentFileService();
            try (InputStream in = service.getInputStream(url)) {
                // 校验数据模板
				boolean[] condition = {false, true, false, false};
				Map<Integer, String> entityRow = new HashMap<>();
				boolean[] reallyVerified = {false, false, false, false};

                new ExcelReader().read(in, new SheetHandler() {
                	
                    @Override
                    public void handleRow(SheetHandler.ParsedRow row) {
                        // Row 0 must hold "text # id" in column 0, or column 1 if column 0 is
                        // empty, where the part after " # " matches the bill form id, or the main
                        // entity name for a query entity; for example "Goods class #
                        // mdr_goodsclass" passes for a plain entity.
                        if (row.getRowNum() == 0) {
                        	reallyVerified[0] = true;
                            // 第一行一定是实体编码，不允许为空
                            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
                            if (entityType instanceof QueryEntityType) {
                            	QueryEntityType queryEntityType = (QueryEntityType) entityType;
                                String entityName = row.get(0);
                                if(StringUtils.isEmpty(entityName)) {
                                	condition[0] = true;
                                	entityName = row.get(1);
								}
								if (entityName.split(" # ").length < 2 || !entityName.split(" # ")[1].equalsIgnoreCase(queryEntityType.getMainEntityType().getName())) {
                                    throw new KDBizException(MSG);
                                }
                            } else {
                                String entityName = row.get(0);
								if (StringUtils.isEmpty(entityName)) {
									entityName = row.get(1);
									condition[0] = true;
								}
								if (entityName.split(" # ").length < 2 || !entityName.split(" # ")[1]
										.equalsIgnoreCase(billFormId)) {
                                    throw new KDBizException(MSG);
                                }
                            }
                            // The entity row is kept because its keys are the start columns of the
                            // main entity and each entry, which getHeadField and findEntryHasNoId
                            // depend on.
                            entityRow.putAll(row.getData());
                            condition[3] = true;
                        } else if (row.getRowNum() == 1) {
                        	reallyVerified[1] = true;
                            // 第二行首列为注释，包含特殊处理选项
                            Map<Integer, String> commentRow = row.getData();
                            // The comment cell's options are stored as "true"/"false" strings
                            // depending on whether "#OptionName" appears in it.
                            String specialComment = commentRow.get(condition[0] ? 1 : 0);
                            if (specialComment != null) {
                                view.getPageCache().put("ForUpdateMultiLangFields", String.valueOf(specialComment.contains("#" + "ForUpdateMultiLangFields")));
                                view.getPageCache().put("OverrideEntry", String.valueOf(specialComment.contains("#" + "OverrideEntry")));
                                view.getPageCache().put(OPTION_SETNULL, String.valueOf(specialComment.contains("#" + OPTION_SETNULL)));
                            }
                        } else if (row.getRowNum() == 2) {
                            // 第三行一定是字段名，不允许为空
                            reallyVerified[2] = true;
                            if (row.isEmpty()) {
                                throw new KDBizException(MSG);//字段名为空
                            } else {
                                Map<Integer, String> nameRow = row.getData();
								// Name cells without " # " mark the newer template layout, which
								// getHeadField keeps whole and which moves the first data row one
								// row down.
								condition[1] = !nameRow.get(condition[0] ? 1 : 0).contains(" # ");
								Set<String> fields = getHeadField(nameRow, entityRow, condition[1]);
								getPageCache().put("MainEntityFields", StringUtils.join(fields.toArray(), ","));

                                // Stores the quoted names of entries that have no "_id" column, or
                                // an empty string when every entry has one.
                                getPageCache().put("EntryHasNoId", findEntryHasNoId(entityRow, nameRow));
                            }
                        } else if (row.getRowNum() > (condition[1] ? 3 : 2)) {
                            // 剩余情况，只要存在任何非空行即可
                            reallyVerified[3] = true;
                            if (!row.isEmpty()) {
                                condition[2] = true;
								// Reading stops at the first non-empty data row by throwing: with
								// the ValidFile code when all four row kinds were reached, which
								// the catch treats as success, and with MSG otherwise.
								if (reallyVerified[0] && reallyVerified[1] && reallyVerified[2] && reallyVerified[3]) {
									throw new KDBizException(new ErrorCode("ValidFile", ResManager.loadKDString("文件合法，无需继续检查。", "PmmEcInitEditPlugin_3", "scm-pmm-formplugin", new Object[0])));
                                }
                                throw new KDBizException(MSG);//异常截断，停止继续读取
                            }
                        }
                    }
                });
                // A sheet that never yielded an entity row is rejected as a bad format.
                if (!condition[3]) {
                    throw new KDBizException(MSG);
                }
                // A template with no data rows only shows a message and leaves the upload panel in
                // place.
                if (!condition[2]) {
                    view.showMessage(ResManager.loadKDString("未解析到有效数据。", "PmmEcInitEditPlugin_4", "scm-pmm-formplugin", new Object[0]), ResManager.loadKDString("请录入数据后再试。", "PmmEcInitEditPlugin_5", "scm-pmm-formplugin", new Object[0]), MessageTypes.Default);
                    return;
                }
            } catch (KDBizException e) {
                ErrorCode code = e.getErrorCode();
                // A business exception without the ValidFile code is a real rejection: it is shown
                // and the file is not accepted; ValidFile falls through to the panel swap below.
                if (code == null || !"ValidFile".equalsIgnoreCase(code.getCode())) {
                	view.showErrorNotification(e.getMessage());
                    return;
                }
				// 只有代码为 ValidFile 才跳过，其余异常均认为是非法文件
            } catch (Throwable e) {
                // 其余异常均不放行，提示异常信息
                log.error(e);
                view.showMessage(MSG, e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("详情请查日志分析。", "PmmEcInitEditPlugin_6", "scm-pmm-formplugin", new Object[0]), MessageTypes.Default);
                return;
            }
            view.setVisible(true, new String[]{FILEPANEL});
            view.setVisible(false, new String[]{"uploadpanel"});
            IDataModel model = this.getModel();
            // 显示文件名
            model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            // 显示文件真实路径
            model.setValue(FILEPATH, url);
		}
    }

	private Set<String> getHeadField(Map<Integer, String> nameRow, Map<Integer, String> entityRow, boolean isNewTemplate) {
		// 只取主实体的字段，截止到第一个分录的起始列
		Integer endIndex = Integer.MAX_VALUE;
		if (entityRow != null && entityRow.size() >= 2) {
			// 排序后第一个键为主实体起始列，第二个键为第一个分录起始列
			Map<Integer, String> sortedMap = new TreeMap<>(entityRow);
			endIndex = new ArrayList<>(sortedMap.keySet()).get(1);
		}
		Set<String> fields = new HashSet<>(10);
		String name = null;
		String[] nameSplit = null;
		for (Map.Entry<Integer, String> entry : nameRow.entrySet()) {
			if (entry.getKey() < endIndex) {
				name = entry.getValue();
				// Old-layout names "label # key" are reduced to the key; other names are kept
				// whole.
				if (!isNewTemplate) {
					nameSplit = name.split(" # ");
					if (nameSplit.length == 2) {
						name = nameSplit[1];
					}
				}
				fields.add(name);
			}
		}
		return fields;
	}

    private void setBtnVisible(String currentTab) {
        // Back shows on all but the first tab; the last tab swaps next for OK, so OK appears only
        // on TABPAGEAP6.
        if (StringUtils.equals(currentTab, TABPAGEAP1)) {
            getView().setVisible(false, new String[]{"btnpre"});
        } else {
            getView().setVisible(true, new String[]{"btnpre"});
        }
        if (!StringUtils.equals(currentTab, TABPAGEAP6)) {
            getView().setVisible(false, new String[]{"btnok"});
            getView().setVisible(true, new String[]{"btnnext"});
        } else {
            getView().setVisible(true, new String[]{"btnok"});
            getView().setVisible(false, new String[]{"btnnext"});
        }
    }

    /**
     * 上一步动作
     */
    private void previous() {
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Finds the index of the current tab, lowers currentstep by one, pushes it to the wizard,
        // and then activates and sets up the buttons of the tab before it.
        for (int i = 0; i < tab.getItems().size(); i++) {
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                int step = getValueFromModel("currentstep", int.class);
                getModel().setValue("currentstep", Integer.valueOf(step - 1));
                setCurrentStep();
                tab.activeTab(tab.getItems().get(i - 1).getKey());
                setBtnVisible(tab.getItems().get(i - 1).getKey());
				break;
			}
        }
    }

	private void setCurrentStep() {
        // Pushes currentstep into the wizard control with status "process", so the wizard marker
        // follows the tab moves.
        Wizard wizard = this.getControl("wizardap");
        int step = getValueFromModel("currentstep", int.class);
        Map<String, Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep", step);
        currentStepMap.put("currentStatus", "process");
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * 下一步动作
     */
    private void next() {
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Mirrors previous(): raises currentstep by one and activates the tab after the current
        // one.
        for (int i = 0; i < tab.getItems().size(); i++) {
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                int step = getValueFromModel("currentstep", int.class);
                getModel().setValue("currentstep", Integer.valueOf(step + 1));
                setCurrentStep();
                tab.activeTab(tab.getItems().get(i + 1).getKey());
                setBtnVisible(tab.getItems().get(i + 1).getKey());
				break;
			}
        }
    }

	private String findEntryHasNoId(Map<Integer,String> entityRow,Map<Integer,String> nameRow){
		StringBuilder sb = new StringBuilder();
        // 按index升序
        List<Map.Entry<Integer, String>> list = new ArrayList<>(entityRow.entrySet());
        // After sorting by column, the first key is the main entity and each later key starts an
        // entry that runs to the next key, the last one to the end. For entity columns {0, 5, 9}
        // the entries are [5,9) and [9,∞); names without an id column are quoted and joined with
        // '、'.
        Collections.sort(
            list, new Comparator<Map.Entry<Integer, String>>() {
                // 升序排序
                @Override
                public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                    return o1.getKey().compareTo(o2.getKey());
                }
            }
        );
        Iterator<Map.Entry<Integer, String>> ite = list.iterator();
        if (ite.hasNext()) {
            // 跳过主实体index
            ite.next();
        }
        List<Integer> area = new ArrayList<>(list.size());
        while (ite.hasNext()) {
            area.add(ite.next().getKey());
        }
        Integer entryStart = null;
        Integer entryEnd = null;
        for (int i = 0;i < area.size();i++){
            entryStart = area.get(i);
            entryEnd = (i >= area.size() - 1) ? null : area.get(i + 1);
            if(!existEntryId(nameRow, entryStart, entryEnd)){
                if (sb.length() != 0) {
                    sb.append('、');
                }
                sb.append('“').append(entityRow.get(entryStart)).append('”');
            }
        }
		return sb.toString();
	}

	private boolean existEntryId(Map<Integer,String> nameRow, Integer entryStart, Integer entryEnd){
        boolean existId = false;
        // 按index升序
        List<Map.Entry<Integer, String>> list = new ArrayList<>(nameRow.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Integer, String>>() {
            // 升序排序
            @Override
            public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        // 检查当前分录是否存在id
        for (Map.Entry<Integer,String> entry:list){
            // An entry counts as having an id when any name column within its range ends with
            // "_id"; the range includes the start and excludes the end.
            if(entry.getKey() >= entryStart && (entryEnd == null || entry.getKey() < entryEnd) && 
            entry.getValue() != null && entry.getValue().endsWith("_id")){
                existId = true;
                break;
            }
        }
        return existId;
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// The step advances only for this dialog's callback id and a Yes result; any other answer
		// leaves the user on step 3.
		if (CONFIRM_EXTERNAL_SEARCH.equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			this.next();
		}
	}
}
