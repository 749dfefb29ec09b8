package kd.scm.pmm.formplugin.edit;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.JacksonJsonUtil;

/**
 * @Description 商品spu单据插件
 */
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener, UploadListener {
	private static final Log log = LogFactory.getLog(PmmProdSpuEdit.class);


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		super.registerListener(e);
		final BasedataEdit supplierEdit = (BasedataEdit) getView().getControl("supplier");
		supplierEdit.addBeforeF7SelectListener(this);
		//规格描述（规格名称，规格值）
		final BasedataEdit prodAttribute = (BasedataEdit) getView().getControl("prodattribute");
		prodAttribute.addBeforeF7SelectListener(this);
		final BasedataEdit prodattributevalue = (BasedataEdit) getView().getControl("prodattributevalue");
		prodattributevalue.addBeforeF7SelectListener(this);
		//销售规格描述(规格名称，规格值)
		final BasedataEdit saleProdAttribute = (BasedataEdit) getView().getControl("saleprodattribute");
		saleProdAttribute.addBeforeF7SelectListener(this);
		final BasedataEdit saleprodattributevalue = (BasedataEdit) getView().getControl("saleprodattributevalue");
		saleprodattributevalue.addBeforeF7SelectListener(this);
		//商品选择
		final BasedataEdit goods = (BasedataEdit) getView().getControl("goods");
		goods.addBeforeF7SelectListener(this);
		EntryGrid entryGrid= (EntryGrid)this.getView().getControl("spuskumapentry");
		entryGrid.addRowClickListener(this);
		entryGrid.addHyperClickListener(this);
		//销售单品bar的新增按钮绑定事件
		addItemClickListeners("saletoolbar");
		addItemClickListeners("salevartoolbar");
		BasedataEdit orgEdit = (BasedataEdit) getControl("orgfield");
		orgEdit.addBeforeF7SelectListener(this);
		TextEdit prodattributetext = (TextEdit) getControl("prodattributetext");
		// These text fields open their pickers through button clicks, which reach click() keyed by
		// field name.
		prodattributetext.addButtonClickListener(this);
		TextEdit prodattributevaluetext =(TextEdit) getControl("prodattributevaluetext");
		prodattributevaluetext.addButtonClickListener(this);
		TextEdit prodattributegrouptext=(TextEdit)getControl("prodattributegrouptext");
		prodattributegrouptext.addButtonClickListener(this);
		TextEdit saleprodattributetext=(TextEdit)getControl("saleprodattributetext");
		saleprodattributetext.addButtonClickListener(this);
		TextEdit saleprodattrgrouptext=(TextEdit) getControl("saleprodattrgrouptext");
		saleprodattrgrouptext.addButtonClickListener(this);
		TextEdit saleprodattrvaluetext=(TextEdit) getControl("saleprodattrvaluetext");
		saleprodattrvaluetext.addButtonClickListener(this);
		EntryGrid baseattributeentry= (EntryGrid)this.getView().getControl("baseattributeentry");
		baseattributeentry.addRowClickListener(this);
		baseattributeentry.addHyperClickListener(this);
		EntryGrid saleattributeentry= (EntryGrid)this.getView().getControl("saleattributeentry");
		saleattributeentry.addRowClickListener(this);
		saleattributeentry.addHyperClickListener(this);
		EntryGrid saleatrvalueentry=(EntryGrid)this.getView().getControl("saleatrvalueentry");
		saleatrvalueentry.addRowClickListener(this);
		saleatrvalueentry.addHyperClickListener(this);
		// The upload listener on this toolbar drives the picture batch import in upload().
		Toolbar importBtn =(Toolbar)getControl("sputoolbarap");
		importBtn.addUploadListener(this);
	}

	@Override
	public void upload(UploadEvent evt) {
		Object source = evt.getSource();
		if (source instanceof Toolbar) {
			Toolbar imageList = (Toolbar) source;
			if ("sputoolbarap".equals(imageList.getKey())){
				EntryGrid entry = (EntryGrid) getControl("spuskumapentry");
				DynamicObject[] dataEntitys = entry.getEntryData().getDataEntitys();
				if (dataEntitys.length == 0){
					getView().showMessage(ResManager.loadKDString("批导图片前，请先维护SKU分录数据。", "PmmProdSpuEdit_54", "scm-pmm-formplugin", new Object[0]));
					return;
				}
				int[] selectRows = entry.getSelectRows();
				int firstIndex;
				if (selectRows.length == 0) {
					firstIndex = 0;
				} else {
					firstIndex = selectRows[0];
				}
				// The first selected SKU row, or row 0 when nothing is selected, alone decides
				// whether the confirm dialog is shown. The increase path later fills that same row
				// first.
				DynamicObject dynamicObject = dataEntitys[firstIndex];
				Object[] urls=evt.getUrls();
				String JsonUrls = JacksonJsonUtil.toJSON(urls);
				// The URLs are kept in the page cache as JSON because the fill may run after the
				// modal dialog closes. Both fill methods read them back from "ImportPicsUrls".
				getPageCache().put("ImportPicsUrls",JsonUrls);
				// Reset on every upload so a previous upload's "increase" marker does not reach
				// this dialog.
				getPageCache().put("hiddenLabel", "");
				// The two flags are not exclusive. Any filled slot among thumbnail and picture1 to
				// picture4 sets isShowForm, and any blank slot sets isShowIncreaseBtn. For
				// example, if thumbnail and picture1 are filled and the rest are blank, both are
				// true, so the dialog opens with the "increase" choice.
				boolean isShowForm = false;
				boolean isShowIncreaseBtn = false;
				if (StringUtils.isNotBlank(dynamicObject.getString("thumbnail"))){
					isShowForm = true;
				}else{
					isShowIncreaseBtn = true;
				}
				if (StringUtils.isNotBlank(dynamicObject.getString("picture1"))){
					isShowForm = true;
				}else{
					isShowIncreaseBtn = true;
				}

				if (StringUtils.isNotBlank(dynamicObject.getString("picture2"))){
					isShowForm = true;
				}else{
					isShowIncreaseBtn = true;
				}

				if (StringUtils.isNotBlank(dynamicObject.getString("picture3"))){
					isShowForm = true;
				}else{
					isShowIncreaseBtn = true;
				}

				if (StringUtils.isNotBlank(dynamicObject.getString("picture4"))){
					isShowForm = true;
				}else{
					isShowIncreaseBtn = true;
				}
				if (isShowIncreaseBtn){
					getPageCache().put("hiddenLabel", "increase");
				}
				if (isShowForm){
					showConfirmPage("batchimportpics");
				}else{
					// When all five slots are blank there is nothing to overwrite, so the fill
					// runs at once without asking.
					batchImportPicsByIncrease();
				}
			}
		}
	}

	private void showConfirmPage(String closeCallBackId) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("pbd_picuploadcmf");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("param", closeCallBackId);
		param.setCustomParam("hiddenLabel",getPageCache().get("hiddenLabel"));
		// The callback id is also passed as the "param" custom parameter, so the dialog and the
		// close handler share the same key.
		param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
		this.getView().showForm(param);
	}


	//图片批导-图片增加
	private void batchImportPicsByIncrease(){
		EntryGrid entry = (EntryGrid) this.getControl("spuskumapentry");
		int[] selectRows = entry.getSelectRows();
		DynamicObject[] dataEntitys = entry.getEntryData().getDataEntitys();
		// No selection means every SKU row is a target.
		if (selectRows.length == 0){
			int entrySize = dataEntitys.length;
			int[] tempArray=new int[entrySize];
			for (int i=0; i < entrySize; i++) {
				tempArray[i]=i;
			}
			selectRows=tempArray;
		}

		// The keys "1" to "5" stand for thumbnail and picture1 to picture4. They start with the
		// first row's current values, so the later copy carries both kept and newly added
		// pictures.
		Map<String, Object> picMap = new HashMap(5);

		picMap.put("1",dataEntitys[selectRows[0]].getString("thumbnail"));
		picMap.put("2",dataEntitys[selectRows[0]].getString("picture1"));
		picMap.put("3",dataEntitys[selectRows[0]].getString("picture2"));
		picMap.put("4",dataEntitys[selectRows[0]].getString("picture3"));
		picMap.put("5",dataEntitys[selectRows[0]].getString("picture4"));

		String ImportPicsUrls = (String) getPageCache().get("ImportPicsUrls");
		String[] urls;
		try {
			// A parse failure is logged and rethrown as a business exception, so no row is
			// changed.
			urls = (String[]) JacksonJsonUtil.fromJSON(ImportPicsUrls, String[].class);
		} catch (IOException e) {
			log.error("parse Json failed :" + e.getMessage());
			throw new KDBizException(e.getMessage());
		}

		// Only blank slots of the first target row take new URLs, in slot order, and each one used
		// advances urlIndex. For example, with thumbnail and picture2 already set and URLs u0, u1:
		// picture1 = u0, picture3 = u1, and picture4 stays blank.
		int urlIndex = 0;
		if ((StringUtils.isBlank(dataEntitys[selectRows[0]].getString("thumbnail")))) {
			getModel().setValue("thumbnail", urls[urlIndex], selectRows[0]);
			picMap.put("1", urls[urlIndex]);
			++urlIndex;
		}

		if ((StringUtils.isBlank(dataEntitys[selectRows[0]].getString("picture1")))&&(urlIndex < urls.length)) {
			getModel().setValue("picture1", urls[urlIndex], selectRows[0]);
			picMap.put("2", urls[urlIndex]);
			++urlIndex;
		}
		if ((StringUtils.isBlank(dataEntitys[selectRows[0]].getString("picture2")))&&(urlIndex < urls.length)) {
			getModel().setValue("picture2", urls[urlIndex], selectRows[0]);
			picMap.put("3", urls[urlIndex]);
			++urlIndex;
		}
		if ((StringUtils.isBlank(dataEntitys[selectRows[0]].getString("picture3")))&&(urlIndex < urls.length)) {
			getModel().setValue("picture3", urls[urlIndex], selectRows[0]);
			picMap.put("4", urls[urlIndex]);
			++urlIndex;
		}
		if ((StringUtils.isBlank(dataEntitys[selectRows[0]].getString("picture4")))&&(urlIndex < urls.length)) {
			getModel().setValue("picture4", urls[urlIndex], selectRows[0]);
			picMap.put("5", urls[urlIndex]);
		}


		// Every other target row gets the first row's resulting five pictures. Only non-blank
		// slots are written, so a blank slot leaves the other row's own value unchanged.
		for (int i = 1; i < selectRows.length; i++) {
			if (StringUtils.isNotBlank(picMap.get("1"))) {
				getModel().setValue("thumbnail", picMap.get("1"), selectRows[i]);
			}
			if (StringUtils.isNotBlank(picMap.get("2"))) {
				getModel().setValue("picture1", picMap.get("2"), selectRows[i]);
			}
			if (StringUtils.isNotBlank(picMap.get("3"))) {
				getModel().setValue("picture2", picMap.get("3"), selectRows[i]);
			}
			if (StringUtils.isNotBlank(picMap.get("4"))) {
				getModel().setValue("picture3", picMap.get("4"), selectRows[i]);
			}
			if (StringUtils.isNotBlank(picMap.get("5"))) {
				getModel().setValue("picture4", picMap.get("5"), selectRows[i]);
			}
		}
	}
	//图片批导-图片覆盖
	private void batchImportPicsByCover(){
		EntryGrid entry = (EntryGrid) this.getControl("spuskumapentry");
		int[] selectRows = entry.getSelectRows();
		DynamicObject[] dataEntitys = entry.getEntryData().getDataEntitys();
		if (selectRows.length == 0){
			int entrySize = dataEntitys.length;
			int[] tempArray=new int[entrySize];
			for (int i=0; i < entrySize; i++) {
				tempArray[i]=i;
			}
			selectRows=tempArray;
		}

		String ImportPicsUrls = (String) getPageCache().get("ImportPicsUrls");
		String[] urls;
		try {
			urls = (String[]) JacksonJsonUtil.fromJSON(ImportPicsUrls, String[].class);
		} catch (IOException e) {
			log.error("parse Json failed :" + e.getMessage());
			throw new KDBizException(e.getMessage());
		}

		// urlIndex restarts for each row, so every target row receives the same URLs from the
		// start. Slots beyond the URL count keep their old values. For example, 3 URLs replace
		// thumbnail, picture1 and picture2 and leave picture3 and picture4 untouched.
		for (int selectRow : selectRows) {
			int urlIndex = 0;

			if (urlIndex<urls.length) {
				getModel().setValue("thumbnail", urls[urlIndex], selectRow);
				++urlIndex;
			}
			if (urlIndex<urls.length) {
				getModel().setValue("picture1", urls[urlIndex], selectRow);
				++urlIndex;
			}
			if (urlIndex<urls.length) {
				getModel().setValue("picture2", urls[urlIndex], selectRow);
				++urlIndex;
			}
			if (urlIndex<urls.length) {
				getModel().setValue("picture3", urls[urlIndex], selectRow);
				++urlIndex;
			}
			if (urlIndex<urls.length) {
				getModel().setValue("picture4", urls[urlIndex], selectRow);
			}
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		if (key.equals("prodattributetext")) {
			String formId = "pmm_prodattribute";
			//属性过滤条件
			QFilter baseAttrQf = getBaseAttrQf();
			showF7Form(formId, baseAttrQf, key, true, true);
		}
		if (key.equals("prodattributevaluetext")) {
			// A spec value can only be chosen after the spec name in the same base row is filled.
			int baserowIndex = getCacheBaseRowIndex();
			Object prodattributetext = this.getModel().getValue("prodattributetext",baserowIndex);
			if (StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
				this.getView().showMessage(ResManager.loadKDString("请先填写“规格名称”，再填写“规格值”。","PmmProdSpuEdit_33","scm-pmm-formplugin",new Object[0]));
				return;
			}
			String formId = "pmm_prodattributevalue";
			//属性过滤条件
			QFilter baseAttrValQf = getBaseAttrValQf();
			showF7Form(formId, baseAttrValQf, key, false, true);
		}
		if (key.equals("prodattributegrouptext")) {
			String formId = "pmm_prodattributegroup";
			//属性分类过滤条件
			QFilter groupQf = getBaseAttrGroupQf();
			showF7Form(formId, groupQf, key, true, false);
		}
		if (key.equals("saleprodattributetext")) {
			String formId="pmm_prodattribute";
			QFilter saleAtrrQf = getSaleAtrrQf();
			showF7Form(formId, saleAtrrQf, key, true, true);
		}
		if (key.equals("saleprodattrgrouptext")) {
			String formId="pmm_prodattributegroup";
			QFilter saleAttrGroupQf = getSaleAttrGroupQf();
			showF7Form(formId, saleAttrGroupQf, key, true, false);
		}
		if (key.equals("saleprodattrvaluetext")) {
			// Same rule for the sale spec rows: the name must be filled before the value.
			int salerowIndex = getCacheSaleRowIndex();
			Object prodattributetext = this.getModel().getValue("saleprodattributetext",salerowIndex);
			if (StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
				this.getView().showMessage(ResManager.loadKDString("请先填写“规格名称”，再填写“规格值”。","PmmProdSpuEdit_33","scm-pmm-formplugin",new Object[0]));
				return;
			}
			String formId="pmm_prodattributevalue";
			QFilter saleAttrValQf = getSaleAttrValQf();
			showF7Form(formId, saleAttrValQf, key, true, true);
		}

	}

	private QFilter getSaleAttrValQf() {
		QFilter qFilter = new QFilter("Status", "=", "C");
		qFilter.and(new QFilter("enable", "=", "1"));
		int salerowIndex = getCacheSaleRowIndex();
		Object prodattributetext = this.getModel().getValue("saleprodattributetext",salerowIndex);
		// Values are limited to the group whose name equals the current row's sale spec name. With
		// no name, values from all groups are offered.
		if (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
			qFilter.and(new QFilter("group.name","=",String.valueOf(prodattributetext).trim()));
		}
		// Values already entered in saleatrvalueentry are excluded so the same value cannot be
		// picked twice. Blank rows are skipped.
		DynamicObjectCollection saleatrvalueentry = getModel().getEntryEntity("saleatrvalueentry");
		Set<String> attrNames = new HashSet<>(16);
		for (DynamicObject row : saleatrvalueentry) {
			if (!StringUtils.isEmpty(row.getString("saleprodattrvaluetext"))){
				attrNames.add(row.getString("saleprodattrvaluetext"));
			}
		}
		qFilter.and(new QFilter("name","not in",attrNames));
		return qFilter;
	}

	private QFilter getSaleAttrGroupQf() {
		final DynamicObject dataEntity = this.getModel().getDataEntity(true);
		final DynamicObject group = dataEntity.getDynamicObject("group");
		QFilter groupQf = new QFilter("Status", "=", "C");
		groupQf.and(new QFilter("enable", "=", "1"));
		// Without a document group, the filter is just status C and enabled. The attribute lookup
		// below runs only when a group is set.
		if (null!=group){
			long groupId = group.getLong("id");
			QFilter qFilter = new QFilter("group.id", "=", groupId);
			// Type "2" is used for the sale spec lookups, matching getSaleAtrrQf.
			qFilter.and(new QFilter("attributetype","=","2"));
			int cacheBaseRowIndex = getCacheSaleRowIndex();
			Object prodattributetext = this.getModel().getValue("saleprodattributetext",cacheBaseRowIndex);
			if (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
				qFilter.and(new QFilter("prodattributename.name","=", String.valueOf(prodattributetext).trim()));
			}
			DynamicObjectCollection pmm_prodattribute = QueryServiceHelper.query("pmm_prodattribute", "prodattributegroup.id", qFilter.toArray());
			Set<Long> categoryIds = new HashSet<>(16);
			for (DynamicObject row : pmm_prodattribute) {
				categoryIds.add(row.getLong("prodattributegroup.id"));
			}
			// If the lookup finds no attributes, no id restriction is added, so every group that
			// passes the status and enable checks is offered.
			if (categoryIds.size()>0){
				groupQf.and(new QFilter("id", "in", categoryIds));
			}
		}
		return groupQf;
	}
	private QFilter getSaleAtrrQf() {
		final DynamicObject dataEntity = this.getModel().getDataEntity(true);
		final DynamicObject group = dataEntity.getDynamicObject("group");
		QFilter qFilter = new QFilter("Status", "=", "C");
		qFilter.and(new QFilter("enable", "=", "1"));
		// Only type "2" attributes are listed, and only those of the document's group when it has
		// one.
		qFilter.and(new QFilter("attributetype","=","2"));
		if (null!=group){
			long groupId = group.getLong("id");
			qFilter.and(new QFilter("group.id", "=", groupId));
		}
		int cacheBaseRowIndex = getCacheSaleRowIndex();
		Object prodattributegrouptext = this.getModel().getValue("saleprodattrgrouptext",cacheBaseRowIndex);
		// When the current sale row already names an attribute group, the list narrows to that
		// group's attributes.
		if (null != prodattributegrouptext && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim())){
			qFilter.and(new QFilter("prodattributegroup.name","=", String.valueOf(prodattributegrouptext).trim()));
		}
		// Names already used in saleattributeentry are excluded to avoid repeating a sale spec.
		DynamicObjectCollection saleattributeentry = getModel().getEntryEntity("saleattributeentry");
		Set<String> attrNames = new HashSet<>(16);
		for (DynamicObject row : saleattributeentry) {
			attrNames.add(row.getString("saleprodattributetext"));
		}
		qFilter.and(new QFilter("prodattributename.name", "not in", attrNames));
		return qFilter;
	}
	private QFilter getBaseAttrGroupQf() {
		final DynamicObject dataEntity = this.getModel().getDataEntity(true);
		final DynamicObject group = dataEntity.getDynamicObject("group");
		QFilter groupQf = new QFilter("Status", "=", "C");
		groupQf.and(new QFilter("enable", "=", "1"));
		if (null!=group){
			long groupId = group.getLong("id");
			QFilter qFilter = new QFilter("group.id", "=", groupId);
			// Type "1" is used for the base spec lookups, in contrast to "2" on the sale side.
			qFilter.and(new QFilter("attributetype","=","1"));
			int cacheBaseRowIndex = getCacheBaseRowIndex();
			Object prodattributetext = this.getModel().getValue("prodattributetext",cacheBaseRowIndex);
			if (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
				qFilter.and(new QFilter("prodattributename.name","=", String.valueOf(prodattributetext).trim()));
			}
			DynamicObjectCollection pmm_prodattribute = QueryServiceHelper.query("pmm_prodattribute", "prodattributegroup.id", qFilter.toArray());
			Set<Long> categoryIds = new HashSet<>(16);
			for (DynamicObject row : pmm_prodattribute) {
				categoryIds.add(row.getLong("prodattributegroup.id"));
			}
			// As on the sale side, an empty lookup result leaves the group list unrestricted.
			if (categoryIds.size()>0){
				groupQf.and(new QFilter("id", "in", categoryIds));
			}
		}
		return groupQf;
	}
	private QFilter getBaseAttrValQf() {
		int baserowIndex = getCacheBaseRowIndex();
		QFilter qFilter = new QFilter("Status", "=", "C");
		qFilter.and(new QFilter("enable", "=", "1"));
		Object prodattribute = this.getModel().getValue("prodattribute",baserowIndex);
		// Values are narrowed only when the row's prodattribute has a prodattributename. Its id is
		// matched against the value's group.id.
		if (null!=prodattribute && null != ((DynamicObject)prodattribute).get("prodattributename")) {
			DynamicObject attrDyn = ((DynamicObject) prodattribute).getDynamicObject("prodattributename");
			qFilter.and(new QFilter("group.id", "=", Long.valueOf(attrDyn.getLong("id"))));
		}
		return qFilter;
	}

}
