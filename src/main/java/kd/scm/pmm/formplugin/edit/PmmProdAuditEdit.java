/*
 * Drives the edit form of a product audit bill (pmm_prodaudit), whose entry rows each hold goods,
 * a supplier, a protocol link, prices, ladder-price sub-rows and a region restriction. Form events
 * come in through the public overrides. afterBindData sets which buttons and fields show,
 * propertyChanged spreads a goods, supplier or price edit into the rest of the row, and the F7
 * hooks narrow each picker and, after a goods pick, fill rows from product pool records. Quick
 * goods creation goes through a confirm box or a class picker and ends in a transactional save,
 * while the confirm operation opens a modal result form. Modal forms report back through
 * closedCallBack by action id, and the import hooks check and repair imported rows.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.BaseDataViewDetailUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MalRegionRestriction;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.model.prodpool.LadderPrice;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditItemEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmQuickCreateGoodsResult;
import kd.scm.pmm.business.prodaudit.enums.PmmBizTypeEnum;
import kd.scm.pmm.business.prodaudit.enums.PmmPriceTypeEnum;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolRegion;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;
import kd.scm.pmm.business.prodpool.service.PmmProdPoolService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

/**
 * registerListener attaches this instance as the hyperlink listener of the entry grid and as the
 * before-F7 listener of the goods, org and protocolid fields, and as the after-F7 listener of
 * goods only.
 */
public class PmmProdAuditEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener, AfterF7SelectListener {
  /**
   * Written to only when a quick goods creation fails, just before its transaction is marked for
   * rollback.
   */
  private static final Log log = LogFactory.getLog(PmmProdAuditEdit.class);
  
  private static final String KEY_CONFIRM = "confirm";
  
  private static final String MODE = "mode";
  
  private static final String BILLIDLIST = "billidlist";
  
  private static final String PMM_PRODAUDIT_CFM = "pmm_prodauditcfm";
  
  /**
   * Action id of the close callback on the confirm-result form; closedCallBack reloads the bill
   * when that form closes.
   */
  private static final String RESULTCALLBACKID = "confirmActionId";
  
  private static final String ENTRY_ENTITY = "entryentity";
  
  private static final String GOOD_CLASS = "class";
  
  private static final String BIZSTATUS = "cfmstatus";
  
  private static final String BIZPARTER = "bizpartner";
  
  private static final String SUPPLIER = "supplier";
  
  private static final String PROD_NUMBER = "goods";
  
  private static final String PROD_CLASS = "class";
  
  private static final String PROD_UNIT = "unit";
  
  private static final String PROD_PRICE = "price";
  
  private static final String PROD_TAXPRICE = "taxprice";
  
  private static final String PROD_SHOPPRICE = "shopprice";
  
  private static final String PROD_TAXRATE = "taxrate";
  
  private static final String PRICEEFFECTDATE = "priceeffectdate";
  
  private static final String PRICEINVALIDDATE = "priceinvaliddate";
  
  private static final String BIZTYPE_UPLOAD = "1";
  
  private static final String BIZTYPE_DOWNLOAD = "2";
  
  /**
   * The same literal is used as the operation key, the confirm-box callback id and the
   * class-picker close-callback id, so the three paths meet on one string.
   */
  private static final String CB_QUICK_CREATE_GOODS = "quickcreategoods";
  
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
    // When the default mall version flag is false, only the caption changes; the self-open check
    // below runs in either case.
    if (!MalOrderUtil.getDefaultMalVersion())
      e.getFormShowParameter().setCaption(
          ResManager.loadKDString("上架管理", "PmmProdAuditEdit_18", "scm-pmm-formplugin", new Object[0])); 
    // A KDBizException from this check cancels the opening of the form and shows the exception
    // text as the reason; other exceptions are not caught here.
    try {
      EmalParamsUtil.checkIsSelfOpened();
    } catch (KDBizException exception) {
      e.setCancel(true);
      e.setCancelMessage(exception.getMessage());
    } 
  }
  
  /**
   * Gates the confirm toolbar operation before it runs, so a result can only be entered for a bill
   * still waiting on its audit result.
   */
  public void beforeItemClick(BeforeItemClickEvent evt) {
    String key = evt.getItemKey();
    String opkey = evt.getOperationKey();
    // The item key is only tested for emptiness; the decision below uses the operation key, so any
    // toolbar item bound to "confirm" is checked.
    if (StringUtils.isEmpty(key))
      return; 
    if ("confirm".equals(opkey)) {
      DynamicObject tempObj = getModel().getDataEntity();
      if (tempObj == null) {
        evt.setCancel(true);
        return;
      } 
      String bizStatus = tempObj.getString("cfmstatus");
      // Any cfmstatus other than "A", including null or empty, shows the tip and cancels the
      // click; a missing data entity cancels without a message.
      if (!"A".equals(bizStatus)) {
        getView().showTipNotification(
          ResManager.loadKDString("只有审批状态等于待审批的单据才能录入审批结果。", "PmmProdAuditEdit_0", "scm-pmm-formplugin", new Object[0]));
        evt.setCancel(true);
      } 
    } 
  }
  
  /**
   * Opens pmm_prodauditcfm as a modal form with this bill's id as "billidlist", mode "batch",
   * empty class and entryNote maps and the header biztype. Its close is handled under
   * "confirmActionId" in closedCallBack.
   */
  private void auditResult() {
    // Persists the current data first, because the modal form is given only the primary key of the
    // bill, not its in-memory values.
    SaveServiceHelper.update(new DynamicObject[] { getModel().getDataEntity(true) });
    Map<String, Object> paramMap = new HashMap<String, Object>();
    Map<String, String> classMap = new HashMap<String, String>();
    Map<String, String> entryNoteMap = new HashMap<String, String>();
    paramMap.put("class", classMap);
    String billids = getModel().getDataEntity().getPkValue().toString();
    paramMap.put("billidlist", billids);
    paramMap.put("mode", "batch");
    paramMap.put("entryNote", entryNoteMap);
    paramMap.put("biztype", getModel().getValue("biztype"));
    FormShowParameter formShowParameter = BillFormUtil.assembleShowDynamicFormParam("pmm_prodauditcfm", paramMap, new CloseCallBack(this, "confirmActionId"), ShowType.Modal);
    // Only biztype "2" gets a different caption; every other value keeps the form's own caption.
    if ("2".equals(getModel().getValue("biztype")))
      formShowParameter.setCaption(ResManager.loadKDString("下架审批结果", "PmmProdAuditEdit_21", "scm-pmm-formplugin", new Object[0])); 
    getView().showForm(formShowParameter);
  }
  
  /**
   * Dispatches on the action id given when each modal form was opened: the class picker, the
   * audit-result form and the region dialog.
   */
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    BillModel model = (BillModel)getModel();
    switch (actionId) {
      // Returned by the class picker from showGoodsClass. A null return means the picker closed
      // with nothing picked, and nothing is created.
      case "quickcreategoods": {
        Object returnData = closedCallBackEvent.getReturnData();
        if (null != returnData) {
          EntryGrid grid = getView().getControl("entryentity");
          int[] selectRows = grid.getSelectRows();
          // The selection is read again from the grid at close time, so rows selected or
          // deselected while the picker was open change what gets created.
          List<PmmProdAuditItemEntity> selectedItems = new ArrayList<PmmProdAuditItemEntity>(selectRows.length);
          PmmProdAuditService pmmProdAuditService = (PmmProdAuditService)PmmBusinessServiceFactory.getServiceThrowable(
              PmmProdAuditService.class, "STANDARD");
          PmmProdAuditEntity pmmProdAuditEntity = pmmProdAuditService.getPmmProdAuditEntityListByDyns(
              Collections.singletonList(getModel().getDataEntity(true))).get(0);
          // Only the first picked row is used, since the picker is single-select; its primary key
          // becomes the class id handed to quickCreateGoods.
          Long classId = (Long)((ListSelectedRowCollection)closedCallBackEvent.getReturnData()).get(0).getPrimaryKeyValue();
          for (int selectRow : selectRows) {
            // Grid row indexes are used directly as positions in the item entity list built from
            // the whole bill, so this relies on that list keeping the entry row order.
            PmmProdAuditItemEntity pmmProdAuditItemEntity = pmmProdAuditEntity.getPmmProdAuditItemEntityList().get(selectRow);
            selectedItems.add(pmmProdAuditItemEntity);
          } 
          quickCreateGoods(selectedItems, classId.longValue());
        } 
        break;
      }
      case "confirmActionId":
        // Reloads the bill from storage by its primary key so the audit result written by the
        // modal form shows, then clears the dirty flag so the reload is not treated as an edit.
        model.load(model.getPKValue());
        getView().updateView();
        getModel().setDataChanged(false);
        break;
      case "setRegionCallBack":
        // Stores the region choice on the row first, then rewrites the display text of every row
        // from the stored data.
        dealRegionCloseCallBack(closedCallBackEvent);
        setRegionButtonView();
        break;
    } 
  }
  
  /**
   * Saves the region dialog's answer as JSON in the hidden tag field of the current entry row. A
   * null answer or one without "regionrestriction" leaves the row as it was.
   */
  private void dealRegionCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
    Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
    if (returnData == null || returnData.get("regionrestriction") == null)
      return; 
    // Relies on the current row being the one whose region link was clicked in showAddressEdit,
    // since the dialog does not return a row index.
    int index = getModel().getEntryCurrentRowIndex("entryentity");
    Map<String, Object> addressData = new HashMap<String, Object>();
    addressData.put("addressIds", returnData.get("addressIds"));
    addressData.put("regionrestriction", returnData.get("regionrestriction"));
    getModel().setValue("entryaddressdata_tag", SerializationUtils.toJsonString(addressData), index);
  }
  
  /**
   * Writes the goods just created into the selected rows, matching each row by the id of its
   * protocol entry, then saves the bill with message display turned off.
   */
  private void saveProdAuditAfterCreateGoods(Map<Long, DynamicObject> protocolEntryId2GoodsDynMap) {
    EntryGrid entryGrid = getControl("entryentity");
    int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
    for (int selectRow : selectedRows) {
      DynamicObject protocolEntryDyn = (DynamicObject)getModel().getValue("protocolentry", selectRow);
      // A selected row with no protocol entry keeps its current goods, because it has no key into
      // the map.
      if (protocolEntryDyn == null)
        continue; 
      getModel().setValue("goods", protocolEntryId2GoodsDynMap.get(Long.valueOf(protocolEntryDyn.getLong("id"))), selectRow);
    } 
    // The "isshowmessage" variable set to "false" is passed with the save; the outcome goes
    // through CommonUtil.check before control returns to the transactional caller.
    OperateOption operateOption = OperateOption.create();
    operateOption.setVariableValue("isshowmessage", "false");
    OperationResult operationResult = getView().invokeOperation("save", operateOption);
    CommonUtil.check(operationResult);
  }
  
  /**
   * Runs after data is bound to the form. It sets a default currency, then button and field
   * visibility, then fills org when it is empty.
   */
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // The header currency is overwritten with the configured default each time data is bound,
    // whenever that default is not blank.
    if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency()))
      getModel().setValue("curr", MalOrderUtil.getDefaultCurrency()); 
    resetStatus();
    DynamicObject dataEntity = getModel().getDataEntity();
    String cfmstatus = dataEntity.getString("cfmstatus");
    // The result column and the note stay hidden until the bill has any cfmstatus value.
    if (cfmstatus == null || cfmstatus.isEmpty()) {
      getView().setVisible(Boolean.FALSE, new String[] { "entryresult" });
      getView().setVisible(Boolean.FALSE, new String[] { "note" });
    } else {
      getView().setVisible(Boolean.TRUE, new String[] { "entryresult" });
      getView().setVisible(Boolean.TRUE, new String[] { "note" });
    } 
    // An empty org is filled with the user's current org only when that org is among the
    // purchase-view permission orgs for this entity; otherwise it stays empty.
    if (getModel().getValue("org") == null) {
      List<Long> allPurViewPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs(getView().getEntityId());
      if (allPurViewPermissionOrgs.contains(RequestContext.get().getOrgId()))
        getModel().setValue("org", Long.valueOf(RequestContext.get().getOrgId())); 
    } 
    // These three run last because they read biztype, the header protocol and each row's address
    // data, which are all set by this point.
    submitAndAuditButtonView();
    setBtnStatusByProtocolDiff();
    setRegionButtonView();
  }
  
  /**
   * Rewrites each row's region link text from its stored address data. beginInit and endInit wrap
   * the loop so the writes raise no property change events.
   */
  private void setRegionButtonView() {
    getModel().beginInit();
    DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
    for (int i = 0; i < entryentity.size(); i++) {
      // Each row starts from ALL_REGIONS, so a row with no stored address data shows that value's
      // name.
      String regionrestriction = MalRegionRestriction.ALL_REGIONS.getVal();
      String entryaddressdata = (String)getModel().getValue("entryaddressdata_tag", i);
      if (StringUtils.isNotBlank(entryaddressdata)) {
        // The stored JSON is a map with "regionrestriction" and "addressIds"; only the restriction
        // value decides the text, for example a stored restriction value maps through fromVal to
        // its display name.
        Map<String, Object> addressData = SerializationUtils.fromJsonString(entryaddressdata, Map.class);
        regionrestriction = (String)addressData.get("regionrestriction");
      } 
      getModel().setValue("entryaddressedit", MalRegionRestriction.fromVal(regionrestriction).getName(), i);
    } 
    getModel().endInit();
    getView().updateView("entryentity");
  }
  
  /**
   * True only for biztype "1" on a bill whose billstatus equals the SAVE value. showAddressEdit
   * passes the result as status "0" (editable) or "1".
   */
  private boolean canEditAddress() {
    return ("1".equals(getModel().getValue("biztype")) && 
      BillStatusEnum.SAVE.getVal().equals(getModel().getValue("billstatus")));
  }
  
  /**
   * Sets entry button visibility from the header protocol's differentarea flag and the biztype. A
   * protocol with the flag hides the sequence column. Biztype "2" then shows the new and delete
   * entry buttons and hides purplan, and any other biztype does the reverse.
   */
  private void setBtnStatusByProtocolDiff() {
    String biztype = (String)getModel().getValue("biztype");
    DynamicObject protocolid = getModel().getDataEntity(true).getDynamicObject("protocolid");
    if (null != protocolid && protocolid.getBoolean("differentarea")) {
      getView().setVisible(Boolean.FALSE, new String[] { "proentryseq" });
      if ("2".equals(biztype) && protocolid.getBoolean("differentarea")) {
        getView().setVisible(Boolean.TRUE, new String[] { "newentry", "deleteentry" });
        getView().setVisible(Boolean.FALSE, new String[] { "purplan" });
      } else {
        getView().setVisible(Boolean.FALSE, new String[] { "newentry", "deleteentry" });
        getView().setVisible(Boolean.TRUE, new String[] { "purplan" });
      } 
    } else {
      getView().setVisible(Boolean.FALSE, new String[] { "purplan" });
      getView().setVisible(Boolean.TRUE, new String[] { "proentryseq", "newentry", "deleteentry" });
    } 
  }
  
  /**
   * Clears the dirty flag and shows the confirm button only while cfmstatus equals the UNCONFIRM
   * value. A null cfmstatus returns before any visibility change.
   */
  public void resetStatus() {
    getModel().setDataChanged(false);
    DynamicObject dataEntity = getModel().getDataEntity();
    String bizStatus = dataEntity.getString("cfmstatus");
    if (bizStatus == null)
      return; 
    if (bizStatus.equals(ConfirmStatusEnum.UNCONFIRM.getVal())) {
      getView().setVisible(Boolean.TRUE, new String[] { "confirm" });
    } else {
      getView().setVisible(Boolean.FALSE, new String[] { "confirm" });
    } 
  }
  
  /**
   * The two checks are independent: an enabled workflow for pmm_prodaudit disables submitandaudit,
   * and any biztype other than "2" hides it, so a bill can get both.
   */
  private void submitAndAuditButtonView() {
    if (!WorkflowServiceHelper.getEnabledProcDefByEntityNumber("pmm_prodaudit").isEmpty())
      getView().setEnable(Boolean.FALSE, new String[] { "submitandaudit" }); 
    if (!"2".equals(getModel().getValue("biztype")))
      getView().setVisible(Boolean.FALSE, new String[] { "submitandaudit" }); 
  }
  
  public void registerListener(EventObject e) {
    super.registerListener(e);
    EntryGrid entryGrid = getView().getControl("entryentity");
    entryGrid.addHyperClickListener(this);
    BasedataEdit goods = getView().getControl("goods");
    goods.addBeforeF7SelectListener(this);
    goods.addAfterF7SelectListener(this);
    BasedataEdit org = getView().getControl("org");
    org.addBeforeF7SelectListener(this);
    BasedataEdit protocolid = getView().getControl("protocolid");
    protocolid.addBeforeF7SelectListener(this);
    // Replaces the default detail view of the protocol field: the event is cancelled and the
    // pmm_protocol form is opened for the picked id through BaseDataViewDetailUtil instead.
    protocolid.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
          beforeF7ViewDetailEvent.setCancel(true);
          getView().showForm(BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(), "pmm_protocol", "pmm_protocol"));
        });
  }
  
  /**
   * Handles hyperlink clicks on three entry columns, one if per field name. Goods and protocol
   * open their record in view mode on a new main tab, and the region column opens the region
   * dialog.
   */
  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
    if ("goods".equals(hyperLinkClickEvent.getFieldName())) {
      DynamicObject dynamicObject = rows.get(hyperLinkClickEvent.getRowIndex());
      DynamicObject o = (DynamicObject)dynamicObject.get("goods");
      long productId = o.getLong("id");
      getView().showForm(
          BillFormUtil.assembleShowBillFormParam("pmm_prodmanage", ShowType.MainNewTabPage, 
            OperationStatus.VIEW, productId, null, null));
    } 
    if ("protocol".equals(hyperLinkClickEvent.getFieldName())) {
      DynamicObject dynamicObject = rows.get(hyperLinkClickEvent.getRowIndex());
      DynamicObject protocolDyn = (DynamicObject)dynamicObject.get("protocol");
      // A row with no protocol ignores the click rather than opening an empty form.
      if (protocolDyn != null) {
        long protocolId = protocolDyn.getLong("id");
        getView().showForm(
            BillFormUtil.assembleShowBillFormParam("pmm_protocol", ShowType.MainNewTabPage, 
              OperationStatus.VIEW, protocolId, null, null));
      } 
    } 
    if ("entryaddressedit".equals(hyperLinkClickEvent.getFieldName()))
      showAddressEdit(); 
  }
  
  /**
   * Opens the region setting dialog for the current entry row. The row's stored address data, or
   * ALL_REGIONS with no addresses when nothing is stored, is passed in together with an edit or
   * view status.
   */
  private void showAddressEdit() {
    int selectRow = getModel().getEntryCurrentRowIndex("entryentity");
    FormShowParameter showParameter = new FormShowParameter();
    Map<String, Object> paramMap = new HashMap<String, Object>();
    String addressIds = "";
    String regionrestriction = "";
    String entryaddressdata = (String)getModel().getValue("entryaddressdata_tag", selectRow);
    if (StringUtils.isBlank(entryaddressdata)) {
      regionrestriction = MalRegionRestriction.ALL_REGIONS.getVal();
    } else {
      Map<String, Object> addressData = SerializationUtils.fromJsonString(entryaddressdata, Map.class);
      // The address ids are kept as a list inside the stored JSON and serialized again here, so
      // the dialog receives them as a JSON string; a missing key serializes the empty string
      // default instead.
      addressIds = SerializationUtils.toJsonString(addressData.getOrDefault("addressIds", ""));
      regionrestriction = (String)addressData.get("regionrestriction");
    } 
    paramMap.put("addressIds", addressIds);
    paramMap.put("regionrestriction", regionrestriction);
    paramMap.put("status", canEditAddress() ? "0" : "1");
    showParameter.setFormId("pbd_goodsregionsetting");
    showParameter.setCustomParams(paramMap);
    // The close callback is registered by class name with the id "setRegionCallBack", which
    // closedCallBack routes to dealRegionCloseCallBack.
    showParameter.setCloseCallBack(new CloseCallBack(getClass().getName(), "setRegionCallBack"));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    getView().showForm(showParameter);
  }
  
  /**
   * Checks three operations before they run: quick goods creation, batch image import, and
   * deleting entry rows on a bill opened from protocols.
   */
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate operate = (FormOperate)args.getSource();
    if (StringUtils.equals(operate.getOperateKey(), "quickcreategoods")) {
      boolean isExistGoods = false;
      boolean isEmptyMaterial = true;
      EntryGrid grid = getView().getControl("entryentity");
      int[] selectRows = grid.getSelectRows();
      // Quick creation needs at least one selected grid row; with none, a tip is shown and the
      // operation is cancelled.
      if (selectRows.length == 0) {
        getView().showTipNotification(
            ResManager.loadKDString("请选择要执行的数据。", "PmmProdAuditEdit_22", "scm-pmm-formplugin", new Object[0]));
        args.setCancel(true);
        return;
      } 
      List<PmmProdAuditItemEntity> selectedItems = new ArrayList<PmmProdAuditItemEntity>(selectRows.length);
      PmmProdAuditService pmmProdAuditService = (PmmProdAuditService)PmmBusinessServiceFactory.getServiceThrowable(
          PmmProdAuditService.class, "STANDARD");
      PmmProdAuditEntity pmmProdAuditEntity = pmmProdAuditService.getPmmProdAuditEntityListByDyns(
          Collections.singletonList(getModel().getDataEntity(true))).get(0);
      // isExistGoods turns true when any selected item already has a goods id, and isEmptyMaterial
      // turns false as soon as one has protocol entry info. For example, selecting a row with
      // goods 5 and a row with protocol info sets both, which leads to the confirm box.
      for (int selectRow : selectRows) {
        PmmProdAuditItemEntity pmmProdAuditItemEntity = pmmProdAuditEntity.getPmmProdAuditItemEntityList().get(selectRow);
        selectedItems.add(pmmProdAuditItemEntity);
        if (pmmProdAuditItemEntity.getGoodsId() != 0L)
          isExistGoods = true; 
        if (pmmProdAuditItemEntity.getPmmProtocolEntryInfo() != null)
          isEmptyMaterial = false; 
      } 
      // Thrown only when none of the selected items has protocol entry info, so the whole
      // operation stops with a business message.
      if (isEmptyMaterial)
        throw new KDBizException(
            ResManager.loadKDString("没有找到物料，无法自动创建商品。", "PmmProdAuditEdit_14", "scm-pmm-formplugin", new Object[0])); 
      if (isExistGoods) {
        String confirmTip;
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("quickcreategoods", this);
        // The message depends on how many rows are selected, not on how many of them hold goods;
        // the answer is handled later in confirmCallBack under the same id.
        if (selectRows.length == 1) {
          confirmTip = ResManager.loadKDString("该行已存在商品，是否覆盖？", "PmmProdAuditEdit_16", "scm-pmm-formplugin", new Object[0]);
        } else {
          confirmTip = ResManager.loadKDString("部分行中已存在商品，是否覆盖？", "PmmProdAuditEdit_17", "scm-pmm-formplugin", new Object[0]);
        } 
        getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, 
            ConfirmTypes.Default, confirmCallBacks);
      } else {
        // Class id 0 is used for a first attempt without a chosen class. A non-blank message in
        // the result opens the class picker, whose close handler retries with the picked class.
        PmmQuickCreateGoodsResult pmmQuickCreateGoodsResult = quickCreateGoods(selectedItems, 0L);
        if (StringUtils.isNotBlank(pmmQuickCreateGoodsResult.getMsg()))
          showGoodsClass(); 
      } 
    } 
    if (StringUtils.equals(operate.getOperateKey(), "batchimportimage"))
      checkBatchImportImage(args); 
    // On a bill opened with protocol ids, every selected row still linked to a protocol entry
    // shows an error and cancels the delete, so the message can appear once per such row.
    if (StringUtils.equals(operate.getOperateKey(), "deleteentry") && fromProtocol()) {
      EntryGrid entryGrid = getControl("entryentity");
      int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
      for (int selectedRow : selectedRows) {
        Object protocolentry = getModel().getValue("protocolentry", selectedRow);
        if (protocolentry != null) {
          String msg = ResManager.loadKDString("关联协议清单的商品明细分录不允许删除。", 
              "PmmProdAuditEdit_23", "scm-pmm-formplugin", new Object[0]);
          getView().showErrorNotification(msg);
          args.setCancel(true);
        } 
      } 
    } 
  }
  
  /**
   * Opens the image import form for the goods of the selected rows. With no selection, or more
   * than 100 goods, it shows a tip and cancels instead.
   */
  private void checkBatchImportImage(BeforeDoOperationEventArgs args) {
    EntryGrid grid = getView().getControl("entryentity");
    int[] selectRows = grid.getSelectRows();
    if (selectRows.length == 0) {
      getView().showTipNotification(
          ResManager.loadKDString("请选择一条数据。", "PmmProdAuditEdit_11", "scm-pmm-formplugin", new Object[0]));
      args.setCancel(true);
      return;
    } 
    List<Long> idList = new ArrayList<Long>(1024);
    DynamicObjectCollection entryCol = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
    // Selected rows without goods add nothing, so the limit counts goods rather than rows; for
    // example, 150 selected rows of which 90 hold goods still pass.
    for (int seq : selectRows) {
      DynamicObject row = entryCol.get(seq);
      DynamicObject goods = row.getDynamicObject("goods");
      if (null != goods)
        idList.add(Long.valueOf(goods.getLong("id"))); 
    } 
    // 101 or more goods ids cancel the operation; exactly 100 are allowed.
    if (idList.size() > 100) {
      getView().showTipNotification(
          ResManager.loadKDString("选择的商品数量超过100个，请重新选择。", "PmmProdAuditEdit_13", "scm-pmm-formplugin", new Object[0]));
      args.setCancel(true);
      return;
    } 
    FormShowParameter showParameter = new FormShowParameter();
    // The ids go to ent_importpicture in a new main tab with origin "ent"; the batchimportimage
    // operation itself is not cancelled on this path.
    showParameter.setFormId("ent_importpicture");
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    Map<String, Object> detailParamMap = new HashMap<String, Object>();
    detailParamMap.put("goodsIds", idList);
    detailParamMap.put("origin", "ent");
    showParameter.setCustomParams(detailParamMap);
    getView().showForm(showParameter);
  }
  
  /**
   * Asks the audit service to build goods for the selected items under the given class id. The
   * result maps protocol entry ids to new goods objects; when that map is non-empty they are saved
   * and linked in one transaction of their own. The result is returned so the caller can react to
   * its message.
   */
  private PmmQuickCreateGoodsResult quickCreateGoods(List<PmmProdAuditItemEntity> selectedItems, long classId) {
    PmmProdAuditService pmmProdAuditService = (PmmProdAuditService)PmmBusinessServiceFactory.getServiceThrowable(PmmProdAuditService.class, "STANDARD");
    PmmQuickCreateGoodsResult quickCreateGoodsResult = pmmProdAuditService.quickCreateGoods(selectedItems, classId);
    if (!quickCreateGoodsResult.getProtocolEntryId2GoodsDynMap().isEmpty()) {
      // TX.requiresNew opens a transaction of its own, so the goods save and the bill save commit
      // or roll back together.
      TXHandle txHandle = TX.requiresNew();
      Throwable throwable = null;
      try {
        try {
          // Goods are saved before the bill so that the rows written in
          // saveProdAuditAfterCreateGoods point to goods that already exist.
          saveGoods(quickCreateGoodsResult.getProtocolEntryId2GoodsDynMap());
          saveProdAuditAfterCreateGoods(quickCreateGoodsResult.getProtocolEntryId2GoodsDynMap());
        } catch (Exception ex) {
          log.info("PmmProdAuditEdit.quickcreategoods:" + ex.getMessage() + "===getStackTrace:" + Arrays.toString(ex.getStackTrace()));
          txHandle.markRollback();
          throw ex;
        } 
      } catch (Throwable throwable1) {
        throwable = throwable1;
        throw throwable1;
      } finally {
        if (txHandle != null)
          if (throwable != null) {
            try {
              txHandle.close();
            } catch (Throwable throwable1) {
              throwable.addSuppressed(throwable1);
            } 
          } else {
            txHandle.close();
          }  
      } 
    } 
    return quickCreateGoodsResult;
  }
  
  /**
   * Opens a single-select modal lookup of enabled level-3 goods classes under one class standard.
   * The picked class comes back under the "quickcreategoods" close callback.
   */
  private void showGoodsClass() {
    // The same standard number is used here to find the standard's id and below to filter the
    // class list.
    QFilter classQfilter = new QFilter("number", "=", "00000801");
    DynamicObjectCollection classStandards = QueryServiceHelper.query("bd_goodsclassstandard", "id", classQfilter.toArray());
    StyleCss css = new StyleCss();
    css.setWidth("960px");
    css.setHeight("580px");
    ListShowParameter parameter = new ListShowParameter();
    parameter.setFormId("bd_item_classtreelistf7");
    parameter.setBillFormId("mdr_goodsclass");
    // This show type is replaced by Modal a few lines down, so the form opens as a modal dialog.
    parameter.getOpenStyle().setShowType(ShowType.Default);
    parameter.setCloseCallBack(new CloseCallBack(getClass().getName(), "quickcreategoods"));
    parameter.setShowTitle(false);
    parameter.setLookUp(true);
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.getOpenStyle().setInlineStyleCss(css);
    parameter.setMultiSelect(false);
    parameter.setHasRight(true);
    QFilter qFilter = new QFilter("level", "=", Integer.valueOf(3));
    qFilter.and("enable", "=", "1");
    qFilter.and("standard.number", "=", "00000801");
    parameter.getListFilterParameter().getQFilters().add(qFilter);
    Map<String, Object> paramMap = new HashMap<String, Object>(1024);
    // When no standard matches the number, no "groupStandard" parameter is passed and only the
    // list filter limits the classes.
    if (classStandards.size() > 0)
      paramMap.put("groupStandard", Long.valueOf(classStandards.get(0).getLong("id"))); 
    parameter.getCustomParams().putAll(paramMap);
    getView().showForm(parameter);
  }
  
  /**
   * Runs the pmm_prodmanage save operation on every goods object in the map in one call, with the
   * options isStrict false and ishasright true. The result is checked so a failed save surfaces to
   * the transactional caller.
   */
  private void saveGoods(Map<Long, DynamicObject> protocolEntryId2GoodsDynMap) {
    OperateOption saveOption = OperateOption.create();
    saveOption.setVariableValue("isStrict", Boolean.FALSE.toString());
    saveOption.setVariableValue("ishasright", Boolean.TRUE.toString());
    OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodmanage", protocolEntryId2GoodsDynMap.values().toArray(new DynamicObject[0]), saveOption);
    CommonUtil.check(operationResult);
  }
  
  /**
   * Handles the answer to the overwrite question from beforeDoOperation. Only Yes on the
   * "quickcreategoods" callback acts; No or any other id does nothing.
   */
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    if (StringUtils.equals("quickcreategoods", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent
      .getResult() == MessageBoxResult.Yes) {
      PmmProdAuditService pmmProdAuditService = (PmmProdAuditService)PmmBusinessServiceFactory.getServiceThrowable(PmmProdAuditService.class, "STANDARD");
      PmmProdAuditEntity pmmProdAuditEntity = pmmProdAuditService.getPmmProdAuditEntityListByDyns(
          Collections.singletonList(getModel().getDataEntity(true))).get(0);
      EntryGrid grid = getView().getControl("entryentity");
      // The selection is read when the box closes, not when it opened.
      int[] selectRows = grid.getSelectRows();
      List<PmmProdAuditItemEntity> selectedItems = new ArrayList<PmmProdAuditItemEntity>(selectRows.length);
      for (int selectRow : selectRows)
        selectedItems.add(pmmProdAuditEntity.getPmmProdAuditItemEntityList().get(selectRow)); 
      // Calls the service directly with class id 0, then repeats the transactional save and link
      // steps of quickCreateGoods, including rollback on failure.
      PmmQuickCreateGoodsResult quickCreateGoodsResult = pmmProdAuditService.quickCreateGoods(selectedItems, 0L);
      if (!quickCreateGoodsResult.getProtocolEntryId2GoodsDynMap().isEmpty()) {
        TXHandle txHandle = TX.requiresNew();
        Throwable throwable = null;
        try {
          try {
            saveGoods(quickCreateGoodsResult.getProtocolEntryId2GoodsDynMap());
            saveProdAuditAfterCreateGoods(quickCreateGoodsResult.getProtocolEntryId2GoodsDynMap());
          } catch (Exception ex) {
            log.info("PmmProdAuditEdit.quickcreategoods:" + ex.getMessage() + "===getStackTrace:" + Arrays.toString(ex.getStackTrace()));
            txHandle.markRollback();
            throw ex;
          } 
        } catch (Throwable throwable1) {
          throwable = throwable1;
          throw throwable1;
        } finally {
          if (txHandle != null)
            if (throwable != null) {
              try {
                txHandle.close();
              } catch (Throwable throwable1) {
                throwable.addSuppressed(throwable1);
              } 
            } else {
              txHandle.close();
            }  
        } 
      } 
      // A non-blank message, for example when a class is needed, opens the class picker even if
      // some goods were already saved above.
      if (StringUtils.isNotBlank(quickCreateGoodsResult.getMsg()))
        showGoodsClass(); 
    } 
  }
  
  /**
   * Reacts after an operation has run: confirm opens the result form, submit and cancel refresh on
   * success, and newentry fills defaults into the new row.
   */
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    String operateKey = args.getOperateKey();
    switch (operateKey) {
      case "confirm": {
        DynamicObject dataEntity = getModel().getDataEntity();
        // A bill already in a workflow process gets a tip instead of the result form, so results
        // are not entered beside the workflow.
        boolean inProcess = WorkflowServiceHelper.inProcess(dataEntity.getString("id"));
        if (!inProcess) {
          auditResult();
          break;
        } 
        getView().showTipNotification(
            ResManager.loadKDString("单据已在流程中流转，不能审批。", "PmmProdAuditEdit_3", "scm-pmm-formplugin", new Object[0]));
        break;
      }
      case "submit":
      case "cancel":
        if (args.getOperationResult().isSuccess())
          getView().invokeOperation("refresh"); 
        break;
      case "newentry": {
        EntryGrid entryGrid = getView().getControl("entryentity");
        // The grid's focus row is used as the row just added by newentry.
        int focusRow = entryGrid.getEntryState().getFocusRow();
        setEntryDefaultValue(focusRow);
        break;
      }
    } 
  }
  
  /**
   * Copies header values into one entry row when the header has a protocol: the header supplier,
   * the protocol's effective and invalid dates, and the protocol itself.
   */
  private void setEntryDefaultValue(int rowIndex) {
    getModel().setValue("entryaddressedit", MalRegionRestriction.ALL_REGIONS.getName());
    DynamicObject protocolDyn = (DynamicObject)getModel().getValue("protocolid");
    if (protocolDyn != null) {
      getModel().setValue("entrysupplier", getModel().getValue("supplier"), rowIndex);
      getModel().setValue("priceeffectdate", protocolDyn.getDate("effectdate"), rowIndex);
      getModel().setValue("priceinvaliddate", protocolDyn.getDate("invaliddate"), rowIndex);
      getModel().setValue("protocol", protocolDyn, rowIndex);
    } 
  }
  
  /**
   * Cascades field edits. The row index is taken from the first change set entry only, which
   * header fields such as supplier do not use.
   */
  public void propertyChanged(PropertyChangedArgs args) {
    super.propertyChanged(args);
    IDataModel model = getModel();
    String property = args.getProperty().getName();
    int rowIndex = (args.getChangeSet()[0]).getRowIndex();
    switch (property) {
      case "supplier": {
        DynamicObject supplierdy = getModel().getDataEntity().getDynamicObject("supplier");
        if (supplierdy == null)
          return; 
        QFilter enterFilter = new QFilter("id", "=", supplierdy.get("id"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_supplier", "id,name,number,bizpartner", new QFilter[] { enterFilter });
        if (dynamicObject != null)
          model.setValue("bizpartner", dynamicObject.get("bizpartner")); 
        // After a header supplier change all entry rows are removed and one empty row is created,
        // because the old rows may hold another supplier's goods; a cleared supplier returns
        // before this step.
        getModel().deleteEntryData("entryentity");
        getModel().createNewEntryRow("entryentity");
        break;
      }
      case "entrysupplier": {
        DynamicObject prod = (DynamicObject)getModel().getValue("goods", rowIndex);
        if (prod != null) {
          // Goods whose supplier_id differs from the newly set row supplier are cleared, which in
          // turn raises the goods case below and clears the row's product data.
          DynamicObject supplier = (DynamicObject)(args.getChangeSet()[0]).getNewValue();
          if (supplier != null && prod.getLong("supplier_id") != supplier.getLong("id"))
            getModel().setValue("goods", null, rowIndex); 
        } 
        break;
      }
      case "goods":
        doProdChange(rowIndex);
        // The region text is rebuilt after every goods change, because clearProdInfo and other
        // steps can reset the row's address data.
        setRegionButtonView();
        break;
      case "taxprice":
        doTaxPriceChange(model, property, args);
        break;
      case "pricetype":
        doPriceTypeChange(args);
        break;
    } 
  }
  
  /**
   * Only the value "B" loads a tax price from the ladder rows; switching to any other price type
   * changes no price.
   */
  private void doPriceTypeChange(PropertyChangedArgs args) {
    Object newValue = (args.getChangeSet()[0]).getNewValue();
    int rowIndex = (args.getChangeSet()[0]).getRowIndex();
    if ("B".equals(newValue))
      setTaxpriceByLadprice(rowIndex); 
  }
  
  /**
   * Sets the row's tax price to the price of the first ladder sub-row, but only when there are two
   * or more sub-rows. For example, sub-rows (1 to 10 at 9.5) and (11 to 50 at 9.0) give a tax
   * price of 9.5, and one sub-row leaves it as it is.
   */
  private void setTaxpriceByLadprice(int rowIndex) {
    List<LadderPriceInfo> ladderPriceInfos;
    DynamicObjectCollection entryCol = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
    DynamicObject row = entryCol.get(rowIndex);
    DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
    if (subentryentity.size() > 1) {
      ladderPriceInfos = new ArrayList<LadderPriceInfo>(1024);
      for (DynamicObject subRow : subentryentity) {
        // Each sub-row becomes a LadderPriceInfo with id 0; only the first one's ladder price is
        // read back.
        LadderPriceInfo info = new LadderPriceInfo(subRow.getBigDecimal("qtyfrom"), subRow.getBigDecimal("qtyto"), subRow.getBigDecimal("ladprice"), Long.valueOf(0L));
        ladderPriceInfos.add(info);
      } 
      if (ladderPriceInfos.size() > 0)
        getModel().setValue("taxprice", ladderPriceInfos.get(0).getLadprice(), rowIndex); 
    } 
  }
  
  /**
   * With no goods on the row, the tax price is set to null directly on the row entity rather than
   * through the model, so no further change event is raised; otherwise the untaxed price is
   * derived from it.
   */
  private void doTaxPriceChange(IDataModel model, String property, PropertyChangedArgs args) {
    int rowIndex = (args.getChangeSet()[0]).getRowIndex();
    IEntryOperate entryOperate = getModel();
    DynamicObject entry = entryOperate.getEntryRowEntity("entryentity", rowIndex);
    DynamicObject entryprod = entry.getDynamicObject("goods");
    if (null == entryprod) {
      entry.set("taxprice", null);
      return;
    } 
    calTaxprice(model, rowIndex, property);
  }
  
  /**
   * Derives the untaxed price at scale 2 from the row's tax price and the goods' tax rate. Goods
   * with taxtype 0 use calPriceIsPriceInTax and any other taxtype uses calPrice. The shop price is
   * set to the tax price unchanged. Goods must already be on the row; every caller here checks
   * that first.
   */
  private void calTaxprice(IDataModel model, int rowIndex, String property) {
    BigDecimal price;
    BigDecimal taxPrice = (BigDecimal)model.getValue(property, rowIndex);
    IEntryOperate entryOperate = getModel();
    DynamicObject entry = entryOperate.getEntryRowEntity("entryentity", rowIndex);
    DynamicObject entryprod = entry.getDynamicObject("goods");
    BigDecimal taxRate = entryprod.getBigDecimal("taxrate");
    int taxtype = entryprod.getInt("taxtype");
    if (0 == taxtype) {
      price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, 2);
    } else {
      price = CalculateUtils.calPrice(taxPrice, taxRate, 2);
    } 
    model.setValue("price", price, rowIndex);
    model.setValue("shopprice", taxPrice, rowIndex);
  }
  
  /**
   * Fills a row from its newly set goods, or clears it through clearProdInfo when goods are
   * removed. The row index is kept in the page cache under "doProdChange_rowIndex".
   */
  private void doProdChange(int rowIndex) {
    getPageCache().put("doProdChange_rowIndex", String.valueOf(rowIndex));
    DynamicObject protocolentry = (DynamicObject)getModel().getValue("protocolentry", rowIndex);
    DynamicObject prod = (DynamicObject)getModel().getValue("goods", rowIndex);
    if (prod == null) {
      clearProdInfo(rowIndex);
      return;
    } 
    getModel().setValue("unit", Long.valueOf(prod.getLong("unit_id")), rowIndex);
    getModel().setValue("class", Long.valueOf(prod.getLong("category_id")), rowIndex);
    getModel().setValue("barcode", prod.getString("barcode"), rowIndex);
    // Only a fixed price type updates prices. A protocol entry tax price above zero wins and the
    // untaxed price is derived from it; otherwise both prices are copied from the goods.
    if (PmmPriceTypeEnum.FIXED_PRICE.getVal().equals(getModel().getValue("pricetype")))
      if (protocolentry != null && protocolentry.getBigDecimal("taxprice") != null && protocolentry.getBigDecimal("taxprice").compareTo(BigDecimal.ZERO) > 0) {
        getModel().setValue("taxprice", protocolentry.getBigDecimal("taxprice"), rowIndex);
        calTaxprice(getModel(), rowIndex, "taxprice");
      } else {
        getModel().setValue("price", prod.getBigDecimal("price"), rowIndex);
        getModel().setValue("taxprice", prod.getBigDecimal("taxprice"), rowIndex);
      }  
    // Runs after calTaxprice, so the shop price ends as the goods' own shop price and not the
    // protocol tax price. For example, a protocol tax price of 113 leaves the tax price at 113
    // while the shop price comes from the goods.
    getModel().setValue("shopprice", prod.getBigDecimal("shopprice"), rowIndex);
    // Setting the row supplier from the goods raises the entrysupplier case; the ids match, so the
    // goods are kept.
    getModel().setValue("entrysupplier", prod.get("supplier"), rowIndex);
  }
  
  /**
   * Clears the product data of one row after its goods are removed. What stays depends on the
   * price type, on whether the row is linked to a protocol entry, and on the biztype.
   */
  private void clearProdInfo(int rowIndex) {
    getModel().setValue("unit", null, rowIndex);
    if (PmmPriceTypeEnum.FIXED_PRICE.getVal().equals(getModel().getValue("pricetype"))) {
      getModel().setValue("price", null, rowIndex);
      getModel().setValue("taxprice", null, rowIndex);
      IEntryOperate entryOperate = getModel();
      // The current entry row is set before deleting sub-rows, because the sub-entry deletion acts
      // on the current parent row.
      entryOperate.setEntryCurrentRowIndex("entryentity", rowIndex);
      entryOperate.deleteEntryData("subentryentity");
    } 
    getModel().setValue("shopprice", null, rowIndex);
    getModel().setValue("class", null, rowIndex);
    getModel().setValue("barcode", null, rowIndex);
    getModel().setValue("prodlabel", null, rowIndex);
    getModel().setValue("beforesetprice", null, rowIndex);
    getModel().setValue("pricelimit", null, rowIndex);
    getModel().setValue("protocolpricelimit", null, rowIndex);
    getModel().setValue("entryaddressdata_tag", null, rowIndex);
    // Rows linked to a protocol entry keep their dates, order quantities and lead time, since
    // those values belong to the protocol entry.
    if (null == getModel().getValue("protocolentry", rowIndex)) {
      getModel().setValue("priceeffectdate", null, rowIndex);
      getModel().setValue("priceinvaliddate", null, rowIndex);
      getModel().setValue("minorderqty", null, rowIndex);
      getModel().setValue("minpackageqty", null, rowIndex);
      getModel().setValue("leadtime", null, rowIndex);
    } 
    String biztype = (String)getModel().getValue("biztype");
    // Biztype "2" also removes the protocol link, material and auxpty. Because the protocol entry
    // is cleared before the next call, the ladder rows are then only deleted and not rebuilt.
    if ("2".equals(biztype)) {
      getModel().setValue("protocol", null, rowIndex);
      getModel().setValue("protocolentry", null, rowIndex);
      getModel().setValue("material", null, rowIndex);
      getModel().setValue("auxpty", null, rowIndex);
    } 
    dealLadderPriceEntryWhenDeleteProd(rowIndex);
  }
  
  /**
   * Clears the row's ladder sub-rows and, when the row still has a protocol entry, rebuilds them
   * from that entry's ladder rows in ent_protocol. A null or 0 protocol entry id stops after the
   * deletion.
   */
  private void dealLadderPriceEntryWhenDeleteProd(int rowIndex) {
    IEntryOperate entryOperate = getModel();
    entryOperate.setEntryCurrentRowIndex("entryentity", rowIndex);
    entryOperate.deleteEntryData("subentryentity");
    Long protocolEntryId = (Long)getModel().getValue("protocolentry_id", rowIndex);
    if (protocolEntryId == null || protocolEntryId.longValue() == 0L)
      return; 
    DynamicObjectCollection ladderPriceEntries = QueryServiceHelper.query("ent_protocol", "entryentity.subentryentity.qtyfrom,entryentity.subentryentity.qtyto,entryentity.subentryentity.ladprice", new QFilter[] { new QFilter("entryentity.id", "=", protocolEntryId) });
    if (CollectionUtils.isNotEmpty(ladderPriceEntries)) {
      DynamicObject entryentity = getModel().getEntryRowEntity("entryentity", rowIndex);
      DynamicObjectCollection subEntries = entryentity.getDynamicObjectCollection("subentryentity");
      for (DynamicObject ladderPriceEntry : ladderPriceEntries) {
        // Sub-rows are added straight to the row entity's collection, so no property change events
        // are raised for them.
        DynamicObject subEntry = subEntries.addNew();
        subEntry.set("qtyfrom", ladderPriceEntry.getBigDecimal("entryentity.subentryentity.qtyfrom"));
        subEntry.set("qtyto", ladderPriceEntry.getBigDecimal("entryentity.subentryentity.qtyto"));
        subEntry.set("ladprice", ladderPriceEntry.getBigDecimal("entryentity.subentryentity.ladprice"));
      } 
    } 
  }
  
  /**
   * Sends each F7 to its filter builder by field name; other fields keep the platform's default
   * list.
   */
  public void beforeF7Select(BeforeF7SelectEvent event) {
    String fieldKey = event.getProperty().getName();
    ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
    switch (fieldKey) {
      case "goods":
        setGoodsFilter(showParameter, event);
        break;
      case "org":
        setOrgFilter(showParameter, event);
        break;
      case "protocolid":
        setProtocolFilter(showParameter);
        break;
    } 
  }
  
  /**
   * After goods are picked, fills each affected row from its product pool record when the bill was
   * not opened from protocols. With a header protocol it then fills protocol defaults into one row
   * per picked record. Picks on any other field are ignored.
   */
  public void afterF7Select(AfterF7SelectEvent evt) {
    Object source = evt.getSource();
    if (!(source instanceof BasedataEdit) || !((BasedataEdit)source).getKey().equals("goods"))
      return; 
    if (!fromProtocol()) {
      ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
      Map<Object, Integer> prodPoolEntryId2IndexMap = new HashMap<Object, Integer>(listSelectedRowCollection.size() << 2);
      int rowIndex = evt.getCurrentRowIndex();
      // Picked records map to consecutive rows starting at the current row; for example, three
      // picks from row 2 go to rows 2, 3 and 4. Picking the same entry key twice keeps only the
      // later row, so fewer rows are filled.
      for (ListSelectedRow row : listSelectedRowCollection)
        prodPoolEntryId2IndexMap.put(row.getEntryPrimaryKeyValue(), Integer.valueOf(rowIndex++)); 
      // An empty selection means the value was typed. The matching goods number is then looked up
      // with protocol 0 and a mall status other than SOLD or UNSOLD, and placed on the current
      // row.
      if (listSelectedRowCollection.isEmpty()) {
        QFilter qFilter = new QFilter("number", "=", evt.getInputText());
        qFilter.and("protocolentry.protocol", "=", Long.valueOf(0L));
        qFilter.and(new QFilter("protocolentry.prodpool.mallstatus", "not in", 
              Arrays.asList(new String[] { MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal() })));
        DynamicObject prodPool = QueryServiceHelper.queryOne("pmm_prodmanage", "protocolentry.id", new QFilter[] { qFilter });
        if (prodPool != null)
          prodPoolEntryId2IndexMap.put(prodPool.get("protocolentry.id"), Integer.valueOf(rowIndex)); 
      } 
      Map<Integer, Long> index2ProdPoolIdMap = new HashMap<Integer, Long>(prodPoolEntryId2IndexMap.size() << 2);
      QFilter goodsFilter = new QFilter("protocolentry.id", "in", prodPoolEntryId2IndexMap.keySet());
      // Turns each picked entry id into a product pool id per row index, so that pools can be
      // loaded in one query below.
      DataSet goodsDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pmm_prodmanage", "protocolentry.id, protocolentry.prodpool.id", new QFilter[] { goodsFilter }, null);
      try {
        for (Row row : goodsDs)
          index2ProdPoolIdMap.put(prodPoolEntryId2IndexMap.get(row.getLong("protocolentry.id")), row.getLong("protocolentry.prodpool.id")); 
      } catch (Throwable throwable) {
        if (goodsDs != null)
          try {
            goodsDs.close();
          } catch (Throwable throwable1) {
            throwable.addSuppressed(throwable1);
          }  
        throw throwable;
      } 
      if (goodsDs != null)
        goodsDs.close(); 
      // Pools are loaded in one call through the pool service and keyed by pool id for the row
      // loop.
      QFilter filter = new QFilter("id", "in", index2ProdPoolIdMap.values());
      List<PmmProdPool> prodPools = ((PmmProdPoolService)PmmBusinessServiceFactory.getServiceThrowable(PmmProdPoolService.class, "STANDARD")).getProdPoolsByFilters(Collections.singletonList(filter));
      Map<Object, PmmProdPool> pmmProdPoolMap = new HashMap<Object, PmmProdPool>(prodPools.size() << 2);
      for (PmmProdPool pmmProdPool : prodPools)
        pmmProdPoolMap.put(pmmProdPool.getProdPoolId(), pmmProdPool); 
      int size = prodPoolEntryId2IndexMap.size();
      // Init mode keeps the many writes below from raising propertyChanged, so doProdChange does
      // not overwrite the pool values.
      getModel().beginInit();
      // Rows are visited from the current row for as many entries as were picked. A row whose
      // entry has no pool gets null here and is left untouched.
      for (int i = evt.getCurrentRowIndex(); i < evt.getCurrentRowIndex() + size; i++) {
        PmmProdPool pmmProdPool = pmmProdPoolMap.get(index2ProdPoolIdMap.get(Integer.valueOf(i)));
        if (pmmProdPool != null) {
          getModel().setValue("price", pmmProdPool.getPrice(), i);
          getModel().setValue("taxprice", pmmProdPool.getTaxPrice(), i);
          getModel().setValue("unit", pmmProdPool.getUnit(), i);
          getModel().setValue("priceeffectdate", pmmProdPool.getEffectDate(), i);
          getModel().setValue("priceinvaliddate", pmmProdPool.getInvalidDate(), i);
          getModel().setValue("leadtime", Integer.valueOf(pmmProdPool.getLeadtime()), i);
          getModel().setValue("minorderqty", pmmProdPool.getMinOrderQty(), i);
          getModel().setValue("minpackageqty", Integer.valueOf(pmmProdPool.getMinPackageQty()), i);
          getModel().setValue("shopprice", pmmProdPool.getShopPrice(), i);
          IEntryOperate entryOperate = getModel();
          entryOperate.setEntryCurrentRowIndex("entryentity", i);
          entryOperate.deleteEntryData("subentryentity");
          if (!pmmProdPool.getLadderPrices().isEmpty()) {
            getModel().setValue("pricetype", PmmPriceTypeEnum.LADDER_PRICE.getVal(), i);
            for (LadderPrice ladderPrice : pmmProdPool.getLadderPrices()) {
              int subRow = entryOperate.createNewEntryRow("subentryentity");
              getModel().setValue("qtyto", ladderPrice.getQtyto(), subRow, i);
              getModel().setValue("qtyfrom", ladderPrice.getQtyfrom(), subRow, i);
              getModel().setValue("ladprice", ladderPrice.getLadprice(), subRow, i);
            } 
          } else {
            getModel().setValue("pricetype", PmmPriceTypeEnum.FIXED_PRICE.getVal(), i);
          } 
          DynamicObject entryDyn = getModel().getEntryRowEntity("entryentity", i);
          DynamicObjectCollection prodLabelCol = entryDyn.getDynamicObjectCollection("prodlabel");
          prodLabelCol.clear();
          for (Long labelId : pmmProdPool.getLabelIds()) {
            DynamicObject mulLabelDyn = prodLabelCol.addNew();
            mulLabelDyn.set("fbasedataid_id", labelId);
          } 
          if (pmmProdPool.getPmmProtocolItemInfo() != null) {
            getModel().setValue("protocol", pmmProdPool.getProtocolId(), i);
            getModel().setValue("protocolentry", pmmProdPool.getProtocolEntryID(), i);
            getModel().setValue("material", Long.valueOf(pmmProdPool.getPmmProtocolItemInfo().getMaterialId()), i);
            getModel().setValue("auxpty", Long.valueOf(pmmProdPool.getPmmProtocolItemInfo().getAuxptyId()), i);
          } 
          if (StringUtils.isNotBlank(pmmProdPool.getRegionRestriction())) {
            Map<String, Object> entryAddressData = new HashMap<String, Object>();
            entryAddressData.put("regionrestriction", pmmProdPool.getRegionRestriction());
            List<Long> addressIds = pmmProdPool.getRegions().stream().map(PmmProdPoolRegion::getId).collect(Collectors.toList());
            entryAddressData.put("addressIds", addressIds);
            getModel().setValue("entryaddressdata_tag", SerializationUtils.toJsonString(entryAddressData), i);
          } 
          getModel().setValue("prodpool_id", Long.valueOf(pmmProdPool.getProdPoolId()), i);
        } 
      } 
      setRegionButtonView();
      getModel().endInit();
      getView().updateView("entryentity");
    } 
    // Runs in both branches. It walks one row per picked record from the current row and copies
    // header protocol values into it, so an empty selection touches no row.
    if (getModel().getValue("protocolid") != null) {
      ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
      int rowIndex = evt.getCurrentRowIndex();
      for (ListSelectedRow ignored : listSelectedRowCollection)
        setEntryDefaultValue(rowIndex++); 
    } 
  }
  
  /**
   * Replaces every filter the list already had with the orgs where the user has all purchase
   * permissions.
   */
  private void setOrgFilter(ListShowParameter showParameter, BeforeF7SelectEvent event) {
    List<Long> userHasAllPurPermissionOrgs = OrgUtil.getUserHasAllPurPermissionOrgs();
    showParameter.getListFilterParameter().getQFilters().clear();
    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", userHasAllPurPermissionOrgs));
  }
  
  /**
   * Builds the goods picker filter for one row from the header biztype. Upload limits goods to the
   * row supplier and to pool records that can still be listed, and leaves out pools already used
   * by another row. Download limits goods to pools whose mall status is SOLD or UNSOLD for that
   * supplier.
   */
  private void setGoodsFilter(ListShowParameter showParameter, BeforeF7SelectEvent event) {
    int rowIndex = event.getRow();
    Object supplierDyn = getModel().getValue("entrysupplier", rowIndex);
    QFilter f7Filter = null;
    QFilter supplierFilter = null;
    if (supplierDyn != null)
      supplierFilter = new QFilter("supplier.id", "=", Long.valueOf(((DynamicObject)supplierDyn).getLong("id"))); 
    if (PmmBizTypeEnum.UPLOAD.getVal().equals(getModel().getValue("biztype"))) {
      f7Filter = supplierFilter;
      if (fromProtocol()) {
        // Opened from protocols, merged rows are requested and, with no header protocol, only one
        // goods item can be picked at a time.
        showParameter.setCustomParam("ismergerows", Boolean.TRUE);
        if (getModel().getValue("protocolid") == null)
          showParameter.setMultiSelect(false); 
        showParameter.getListFilterParameter().getQFilters().add(uploadFromProtocolQFilter(rowIndex));
      } else {
        showParameter.getListFilterParameter().getQFilters().add(uploadNotFromProtocolQFilter());
      } 
      DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
      Set<Long> excludeProdPoolIdSet = new HashSet<Long>(entryCol.size());
      Set<Long> goodsIdSet = new HashSet<Long>(entryCol.size());
      Set<PmmProdPoolUniqueKey> keys = new HashSet<PmmProdPoolUniqueKey>(entryCol.size());
      PmmProdAuditService pmmProdAuditService = (PmmProdAuditService)PmmBusinessServiceFactory.getServiceThrowable(PmmProdAuditService.class, "STANDARD");
      PmmProdAuditEntity prodAuditEntity = pmmProdAuditService.getPmmProdAuditEntityListByDyns(Collections.singletonList(getModel().getDataEntity(true))).get(0);
      // Collects the goods ids and unique keys of every row in the bill, including the row being
      // edited.
      for (PmmProdAuditItemEntity prodAuditItemEntity : prodAuditEntity.getPmmProdAuditItemEntityList()) {
        goodsIdSet.add(prodAuditItemEntity.getGoodsId());
        keys.add(pmmProdAuditService.getUniqueKey(prodAuditItemEntity));
      } 
      QFilter filter = new QFilter("goods.id", "in", goodsIdSet);
      PmmProdPoolService prodPoolService = (PmmProdPoolService)PmmBusinessServiceFactory.getServiceThrowable(PmmProdPoolService.class, "STANDARD");
      List<PmmProdPool> prodPools = prodPoolService.getProdPoolsByFilters(Collections.singletonList(filter));
      for (PmmProdPool prodPool : prodPools) {
        // A pool whose unique key equals that of an existing row is left out, so the same pool
        // cannot be listed twice on one bill.
        if (keys.contains(prodPoolService.getUniqueKey(prodPool)))
          excludeProdPoolIdSet.add(Long.valueOf(prodPool.getProdPoolId())); 
      } 
      showParameter.getListFilterParameter().getQFilters().add(new QFilter("protocolentry.prodpool.id", "not in", excludeProdPoolIdSet));
    } 
    if (PmmBizTypeEnum.DOWNLOAD.getVal().equals(getModel().getValue("biztype")))
      f7Filter = (new QFilter("protocolentry.prodpool.mallstatus", "in", 
          Arrays.asList(new String[] { MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal() }))).and(supplierFilter); 
    // f7Filter stays null for any biztype other than the upload and download values, and then no
    // extra filter is added.
    if (f7Filter != null)
      showParameter.getListFilterParameter().getQFilters().add(f7Filter); 
  }
  
  /**
   * Builds the upload filter for a row linked to a protocol. Goods of pools on that protocol still
   * open for listing can be picked, and other pools of those goods and goods whose pool there is
   * already SOLD or UNSOLD are left out.
   */
  private QFilter uploadFromProtocolQFilter(int rowIndex) {
    Long protocolId = (Long)getModel().getValue("protocol_id", rowIndex);
    QFilter prodPoolQFilter = new QFilter("protocol", "=", protocolId);
    Set<Long> canUploadProdPoolIds = new HashSet<Long>();
    Set<Long> canUploadGoodsIds = new HashSet<Long>();
    Set<Long> hasUploadGoodsIds = new HashSet<Long>();
    DataSet rows = QueryServiceHelper.queryDataSet(getPluginName(), "pmm_prodpool", "id,goods,mallstatus", prodPoolQFilter
        .toArray(), null);
    try {
      // Example: pool 10 holds goods 5 with another status and pool 11 holds goods 6 as SOLD. Pool
      // 10 and goods 5 become pickable, while goods 6 is blocked.
      for (Row row : rows) {
        if (!Arrays.asList(new String[] { MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal() }).contains(row.getString("mallstatus"))) {
          canUploadProdPoolIds.add(row.getLong("id"));
          canUploadGoodsIds.add(row.getLong("goods"));
        } else {
          hasUploadGoodsIds.add(row.getLong("goods"));
        } 
      } 
    } catch (Throwable throwable) {
      if (rows != null)
        try {
          rows.close();
        } catch (Throwable throwable1) {
          throwable.addSuppressed(throwable1);
        }  
      throw throwable;
    } 
    if (rows != null)
      rows.close(); 
    Set<Long> excludeProdPoolIds = new HashSet<Long>();
    // Finds pools of the pickable goods outside this protocol's pickable pools; continuing the
    // example, pool 20 for goods 5 on another protocol is left out.
    QFilter prodPoolExcludeQFilter = new QFilter("goods", "in", canUploadGoodsIds);
    prodPoolExcludeQFilter.and("id", "not in", canUploadProdPoolIds);
    DataSet otherPoolRows = QueryServiceHelper.queryDataSet(getPluginName(), "pmm_prodpool", "id", prodPoolExcludeQFilter
        .toArray(), null);
    try {
      otherPoolRows.forEach(row -> excludeProdPoolIds.add(row.getLong("id")));
    } catch (Throwable throwable) {
      if (otherPoolRows != null)
        try {
          otherPoolRows.close();
        } catch (Throwable throwable1) {
          throwable.addSuppressed(throwable1);
        }  
      throw throwable;
    } 
    if (otherPoolRows != null)
      otherPoolRows.close(); 
    // "id" here is the goods id of the listed record, and the pool condition goes through its
    // protocol entry.
    QFilter qFilter = new QFilter("id", "not in", hasUploadGoodsIds);
    qFilter.and("protocolentry.prodpool.id", "not in", excludeProdPoolIds);
    return qFilter;
  }
  
  /**
   * Without protocols, only pools that are not SOLD or UNSOLD are offered, and among them those
   * with no protocol or a protocol status other than "C", "D" or "E".
   */
  private QFilter uploadNotFromProtocolQFilter() {
    QFilter qFilter = new QFilter("protocolentry.prodpool.mallstatus", "not in", 
        Arrays.asList(new String[] { MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal() }));
    qFilter.and(
        (new QFilter("protocolentry.protocol.protocolstatus", "not in", Arrays.asList(new String[] { "C", "D", "E" })))
        .or("protocolentry.protocol.protocolstatus", "is null", null));
    return qFilter;
  }
  
  /**
   * True when the form was opened with a non-empty "protocolIds" custom parameter; several checks
   * and filters in this class branch on it.
   */
  private boolean fromProtocol() {
    Object protocolIds = getView().getFormShowParameter().getCustomParam("protocolIds");
    return !ObjectUtils.isEmpty(protocolIds);
  }
  
  /**
   * Offers only protocols matching confirmstatus "C", billstatus "C" and protocolstatus "A" or
   * "B". They must also be for the header org and for the header supplier, each when one is set.
   * Protocols already referenced by a pmm_prodaudit with
   * cfmstatus "E" or "A" are then removed, so one protocol cannot be picked for a second such
   * bill.
   */
  private void setProtocolFilter(ListShowParameter showParameter) {
    QFilter qFilter = new QFilter("confirmstatus", "=", "C");
    qFilter.and(new QFilter("billstatus", "=", "C"));
    QFilter protocolStatusQFilter = new QFilter("protocolstatus", "=", "A");
    protocolStatusQFilter.or(new QFilter("protocolstatus", "=", "B"));
    qFilter.and(new QFilter("billstatus", "=", "C"));
    qFilter.and(protocolStatusQFilter);
    // The header supplier is matched against the protocol's partyb field.
    if (null != getModel().getValue("supplier")) {
      DynamicObject supplier = (DynamicObject)getModel().getValue("supplier");
      qFilter.and(new QFilter("partyb", "=", Long.valueOf(supplier.getLong("id"))));
    } 
    DynamicObject org = (DynamicObject)getModel().getValue("org");
    if (null != org)
      qFilter.and(new QFilter("org", "=", Long.valueOf(org.getLong("id")))); 
    Set<Long> protocolIds = new HashSet<Long>(1024);
    DynamicObjectCollection protocolCols = QueryServiceHelper.query("pmm_protocol", "id", qFilter.toArray());
    for (DynamicObject info : protocolCols)
      protocolIds.add(Long.valueOf(info.getLong("id"))); 
    // qFilter is reused for the second query on pmm_prodaudit; the first filter is no longer
    // needed once the protocol ids are collected.
    qFilter = new QFilter("protocolid", "in", protocolIds);
    QFilter cfmStatusQFilter = new QFilter("cfmstatus", "=", "E");
    cfmStatusQFilter.or(new QFilter("cfmstatus", "=", "A"));
    qFilter.and(cfmStatusQFilter);
    DynamicObjectCollection prodAuditCols = QueryServiceHelper.query("pmm_prodaudit", "protocolid", qFilter.toArray());
    for (DynamicObject info : prodAuditCols)
      protocolIds.remove(Long.valueOf(info.getLong("protocolid"))); 
    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", protocolIds));
  }
  
  /**
   * Repairs entry rows after import. Goods cleared in the source data are cleared on the row, then
   * each row's product data is refilled while its imported tax price is kept.
   */
  public void afterImportData(ImportDataEventArgs e) {
    super.afterImportData(e);
    IDataModel model = getModel();
    DynamicObjectCollection billentrys = (DynamicObjectCollection)model.getValue("entryentity");
    List<Object> dataList = (List<Object>)e.getSourceData().get("entryentity");
    int index = 0;
    for (DynamicObject row : billentrys) {
      for (Object obj : dataList) {
        Map<String, Object> entry = (Map<String, Object>)obj;
        // Rows are matched to source entries by id; a match with no goods in the source clears
        // goods both through the model and on the row entity.
        if (row.getString("id").equals(entry.get("id")) && entry
          .get("goods") == null) {
          model.setValue("goods", null, index);
          row.set("goods", null);
        } 
      } 
      // The imported tax price is saved before doProdChange, which can overwrite it from the goods
      // or the protocol entry, and it is written back afterwards.
      BigDecimal taxprice = row.getBigDecimal("taxprice");
      doProdChange(index);
      // Rows left without goods skip the restore, since calTaxprice needs goods; index still moves
      // on so it matches the row position.
      if (null == row.getDynamicObject("goods")) {
        index++;
        continue; 
      } 
      model.setValue("taxprice", taxprice, index);
      calTaxprice(model, index, "taxprice");
      index++;
    } 
  }
  
  /**
   * Resolves imported goods references by querying the goods entity with the import's own search
   * key and value. Only the first match is added, and other base data fields keep the platform's
   * result.
   */
  public void queryImportBasedata(QueryImportBasedataEventArgs e) {
    super.queryImportBasedata(e);
    Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
    for (Map.Entry<BasedataItem, List<Object>> map : searchResult.entrySet()) {
      if ("goods".equals(map.getKey().getFieldKey())) {
        String searchKey = map.getKey().getSearchKey();
        String searchValue = map.getKey().getSearchValue();
        QFilter qFilter = new QFilter(searchKey, "=", searchValue);
        DynamicObjectCollection prods = QueryServiceHelper.query(map.getKey().getEntityNumber(), "id", qFilter
            .toArray());
        if (prods.size() > 0)
          map.getValue().add(Long.valueOf(prods.get(0).getLong("id"))); 
      } 
    } 
  }
  
  /**
   * Checks an import against the ent_prodrequest record with the same bill number before any data
   * is written. The supplier number and protocol bill number must match that record, and every
   * row's price dates must fit inside the protocol's dates.
   */
  public void beforeImportData(BeforeImportDataEventArgs e) {
    super.beforeImportData(e);
    Map<String, Object> supplierData = (Map<String, Object>)e.getSourceData().get("supplier");
    Map<String, Object> protocolData = (Map<String, Object>)e.getSourceData().get("protocolid");
    // The supplier and protocol entries of the source data are used as maps without a null check.
    Object supNumber = supplierData.get("number");
    Object proBillno = protocolData.get("billno");
    Object billno = e.getSourceData().get("billno");
    QFilter prodFilter = new QFilter("billno", "=", billno);
    DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest", "bizpartner,curr,supplier.number,protocolid.billno,protocolid.effectdate,protocolid.invaliddate", prodFilter
        .toArray());
    // No matching record cancels the import with a message and stops afterImportData from running.
    if (prodRequests.size() == 0) {
      String msg = ResManager.loadKDString("引入失败：该数据不存在。", "PmmProdAuditEdit_5", "scm-pmm-formplugin", new Object[0]);
      e.setCancel(true);
      e.setCancelMessage(msg);
      e.setFireAfterImportData(false);
    } else {
      String srcNumber = prodRequests.get(0).getString("supplier.number");
      String srcBillno = prodRequests.get(0).getString("protocolid.billno");
      Date proEffectDate = prodRequests.get(0).getDate("protocolid.effectdate");
      Date proInvalidDate = prodRequests.get(0).getDate("protocolid.invaliddate");
      if (null != supNumber && supNumber.equals(srcNumber)) {
        if (null != proBillno && proBillno.equals(srcBillno)) {
          List<Object> entryList = (List<Object>)e.getSourceData().get("entryentity");
          // Rows are checked in order and the first row that breaks a rule cancels the import with
          // a message on that row index, then returns, so later rows are not checked.
          for (int i = 0; i < entryList.size(); i++) {
            Map<String, Object> row = (Map<String, Object>)entryList.get(i);
            String priceEffectDateStr = (String)row.get("priceeffectdate");
            String priceInvalidDateStr = (String)row.get("priceinvaliddate");
            if (null != priceEffectDateStr) {
              // Dates come as "yyyy-MM-dd" strings. A row is rejected when its effective date is
              // before the protocol's, its invalid date is after the protocol's, or its effective
              // date is after its own invalid date.
              Date priceEffectDate = DateUtil.string2date(priceEffectDateStr, "yyyy-MM-dd");
              if (priceEffectDate.before(proEffectDate)) {
                String msg = ResManager.loadKDString("价格生效日期不能早于协议生效日期。", "PmmProdAuditEdit_8", "scm-pmm-formplugin", new Object[0]);
                e.setCancel(true);
                e.addCancelMessage(0, i, msg);
                e.setFireAfterImportData(false);
                return;
              } 
            } 
            if (null != priceInvalidDateStr) {
              Date priceInvalidDate = DateUtil.string2date(priceInvalidDateStr, "yyyy-MM-dd");
              if (priceInvalidDate.after(proInvalidDate)) {
                String msg = ResManager.loadKDString("价格失效日期不能晚于协议失效日期。", "PmmProdAuditEdit_9", "scm-pmm-formplugin", new Object[0]);
                e.setCancel(true);
                e.addCancelMessage(0, i, msg);
                e.setFireAfterImportData(false);
                return;
              } 
            } 
            if (null != priceEffectDateStr && null != priceInvalidDateStr) {
              Date priceEffectDate = DateUtil.string2date(priceEffectDateStr, "yyyy-MM-dd");
              Date priceInvalidDate = DateUtil.string2date(priceInvalidDateStr, "yyyy-MM-dd");
              if (priceEffectDate.after(priceInvalidDate)) {
                String msg = ResManager.loadKDString("价格生效日期不能晚于价格失效日期。", "PmmProdAuditEdit_10", "scm-pmm-formplugin", new Object[0]);
                e.setCancel(true);
                e.addCancelMessage(0, i, msg);
                e.setFireAfterImportData(false);
                return;
              } 
            } 
          } 
        } else {
          String msg = ResManager.loadKDString("引入失败：引入协议编码与当前单据协议编码不一致。", "PmmProdAuditEdit_7", "scm-pmm-formplugin", new Object[0]);
          e.setCancel(true);
          e.setCancelMessage(msg);
          e.setFireAfterImportData(false);
        } 
      } else {
        String msg = ResManager.loadKDString("引入失败：引入商家编码与当前单据商家编码不一致。", "PmmProdAuditEdit_6", "scm-pmm-formplugin", new Object[0]);
        e.setCancel(true);
        e.setCancelMessage(msg);
        e.setFireAfterImportData(false);
      } 
    } 
  }
  
  /**
   * Sets skipNoField on the close event after the base handling has run, so the platform applies
   * that option to its close-time checks.
   */
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    e.setSkipNoField(true);
  }
}
