package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
                                                               HyperLinkClickListener, UploadListener {

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
		int rowIndex = e.getRowIndex();
        if ("skunumber".equals(fieldName) && null != getModel().getValue("goods", rowIndex)) {
            DynamicObject goods = (DynamicObject) getModel().getValue("goods", rowIndex);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pmm_prodmanage");
            showParameter.setPkId(goods.getLong("id"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            Map<String, Object> paramMap = new HashMap<>(16);
            // Tells the opened product form that it was opened from this SPU link.
            paramMap.put("source", "spulink");
            showParameter.setCustomParams(paramMap);
            getView().showForm(showParameter);
        }
        if ("prodattributetext".equals(fieldName)) {
            // Attribute links use the last clicked row cached for that entry, not the event's row.
            // The cached row falls back to 0 if that entry has never been clicked.
            int cacheBaseRowIndex = getCacheBaseRowIndex();
            Object prodattribute = getModel().getValue("prodattribute", cacheBaseRowIndex);
            if (null != prodattribute) {
                DynamicObject info = (DynamicObject) prodattribute;
                showBaseF7ByLink("pmm_prodattribute", info.getLong("id"));
            }
        }
        if ("prodattributevaluetext".equals(fieldName)) {
            int cacheBaseRowIndex = getCacheBaseRowIndex();
            Object prodattributevalue = getModel().getValue("prodattributevalue", cacheBaseRowIndex);
            if (null != prodattributevalue) {
                DynamicObject info = (DynamicObject) prodattributevalue;
                showBaseF7ByLink("pmm_prodattributevalue", info.getLong("id"));
            }
        }
        if ("saleprodattributetext".equals(fieldName)) {
            int cacheBaseRowIndex = getCacheSaleRowIndex();
            Object prodattribute = getModel().getValue("saleprodattribute", cacheBaseRowIndex);
            if (null != prodattribute) {
                DynamicObject info = (DynamicObject) prodattribute;
                showBaseF7ByLink("pmm_prodattribute", info.getLong("id"));
            }
        }
        if ("saleprodattrvaluetext".equals(fieldName)) {
            int cacheBaseRowIndex = getCacheSaleValRowIndex();
            Object saleprodattributevalue = getModel().getValue("saleprodattributevalue", cacheBaseRowIndex);
            if (null != saleprodattributevalue) {
                DynamicObject info = (DynamicObject) saleprodattributevalue;
                showBaseF7ByLink("pmm_prodattributevalue", info.getLong("id"));
            }
        }
    }

	private void showBaseF7ByLink(String formId, long pk) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(formId);
		showParameter.setPkId(pk);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		getView().showForm(showParameter);
	}

	@Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control)evt.getSource();
        int rowIndex = evt.getRow();
		// A row index of -1 means no row was clicked, so no cache is changed.
		if (rowIndex == -1) {
			return;
		}
        if (StringUtils.equals("spuskumapentry", source.getKey())) {
        	// Stores the row shown before this click, or "0" if none, before "rowIndex" is
        	// overwritten below.
        	if (!StringUtils.isEmpty(getPageCache().get("rowIndex"))) {
        		getPageCache().put("lastrowIndex", getPageCache().get("rowIndex"));
        	}else {
        		getPageCache().put("lastrowIndex", "0");
        	}
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if(null != customParams.get("goodsspu")){
                switchGoods(rowIndex, true, false);
            }
			// Must run after switchGoods, which reads the old "rowIndex" to find the row to save
			// into.
			getPageCache().put("rowIndex", String.valueOf(rowIndex));
        }
        if (StringUtils.equals("baseattributeentry", source.getKey())){
            getPageCache().put("baserowIndex", String.valueOf(rowIndex));
        }
        if (StringUtils.equals("saleattributeentry", source.getKey())){
            getPageCache().put("salerowIndex", String.valueOf(rowIndex));
        }
        if (StringUtils.equals("saleatrvalueentry", source.getKey())){
            getPageCache().put("salevalrowIndex", String.valueOf(rowIndex));
        }
    }
	
	private int getCacheBaseRowIndex(){
        String baserowIndex = getPageCache().get("baserowIndex");
        if (StringUtils.isEmpty(baserowIndex)) {
            baserowIndex = "0";
        }
        return Integer.parseInt(baserowIndex);
    }
	
	private int getCacheSaleRowIndex(){
        String salerowIndex = getPageCache().get("salerowIndex");
        if (StringUtils.isEmpty(salerowIndex)) {
        	salerowIndex = "0";
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        // Clamps a stale cached index to the last row. For example, with 3 rows and a cached 5,
        // this returns 2. With no rows, the cached value is returned unchanged.
        if(saleattributeentry.size()>0 && saleattributeentry.size() <= Integer.parseInt(salerowIndex)) {
        	return saleattributeentry.size()-1;
        }
        return Integer.parseInt(salerowIndex);
    }
	
	private int getCacheSaleValRowIndex(){
        String salevalrowIndex = getPageCache().get("salevalrowIndex");
        if (StringUtils.isEmpty(salevalrowIndex)) {
        	salevalrowIndex = "0";
        }
        return Integer.parseInt(salevalrowIndex);
    }

    /**
     * Moves the rich text, packing list, guarantee and pictures shown on the parent form between the
     * previously selected SPU-SKU row and the newly selected one.
     *
     * @param rowIndex  the newly selected row
     * @param isUpdate  whether the parent form's values are first saved back into the previous row
     * @param isignoreMulmode whether to switch even when the parent form is not in multi-model mode
     */
	private void switchGoods(int rowIndex, boolean isUpdate, boolean isignoreMulmode) {
        // "rowIndex" holds the row whose values are currently shown on the parent form. Empty
        // means no row has been shown yet, so row 0 is treated as the previous one.
        String oldIndexStr = getPageCache().get("rowIndex");
        if (!StringUtils.isEmpty(oldIndexStr)) {
            // Clicking the row that is already shown copies nothing in either direction; only the
            // "entryRowClick" cache key is cleared.
            if (Integer.parseInt(oldIndexStr) == rowIndex) {
                getPageCache().remove("entryRowClick");
                return;
            } else {
                DynamicObjectCollection spuskumapentry = getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
                // the previous row no longer exists
                if (Integer.parseInt(oldIndexStr)+1 > spuskumapentry.size()) {
                    // If the previous row was deleted (for example, cached index 3 with only 3
                    // rows left), the parent values are saved into the newly selected row instead
                    // of a missing one.
                    oldIndexStr = String.valueOf(rowIndex);
                }
            }
        } else {
            oldIndexStr = "0";
            getPageCache().put("rowIndex", oldIndexStr);
        }

        IFormView parentView = getView().getParentView();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (null != parentView && null != customParams.get("goodsspu")) {

            getView().getParentView().updateView("guarantee");
            IDataModel prodModel = getView().getParentView().getModel();
            Object mulmodel = prodModel.getValue("mulmodel");
            // A null or missing "mulmodel" becomes the string "null", which parses to false, so
            // the switch runs only in multi-model mode or when the caller forces it.
            if (Boolean.parseBoolean(String.valueOf(mulmodel)) || isignoreMulmode) {
                // "updateSkuField" is "false" only while values are copied between this form and
                // the parent, and it is removed once copying ends.
                getPageCache().put("updateSkuField", "false");
                IDataModel model = getModel();
                RichTextEditor content = (RichTextEditor) getView().getParentView().getControl("richtexteditorap");
                RichTextEditor specification = (RichTextEditor) getView().getParentView().getControl("richtexteditorap1");

                // Save first: the parent's current values go back into the previous row before
                // they are overwritten with the new row's values below.
                if(isUpdate){
                    Object packinglist = prodModel.getValue("packinglist");
                    Object guarantee = prodModel.getValue("guarantee");
                    int oldIndex = Integer.parseInt(oldIndexStr);

                    // Each text is stored twice, under the plain field and its "_tag" field; the
                    // "_tag" copy is what is loaded back into the editor.
                    model.setValue("content", content.getText(), oldIndex);
                    model.setValue("content_tag", content.getText(), oldIndex);
                    model.setValue("specification", specification.getText(), oldIndex);
                    model.setValue("specification_tag", specification.getText(), oldIndex);
                    model.setValue("packinglist", packinglist, oldIndex);
                    model.setValue("guarantee", guarantee, oldIndex);
                    model.setValue("thumbnail", prodModel.getValue("thumbnail"), oldIndex);
                    model.setValue("picture1", prodModel.getValue("picture1"), oldIndex);
                    model.setValue("picture2", prodModel.getValue("picture2"), oldIndex);
                    model.setValue("picture3", prodModel.getValue("picture3"), oldIndex);
                    model.setValue("picture4", prodModel.getValue("picture4"), oldIndex);
                }
                prodModel.setValue("content", model.getValue("content",  rowIndex));
                prodModel.setValue("content_tag", model.getValue("content_tag",  rowIndex));
                prodModel.setValue("specification", model.getValue("specification",  rowIndex));
                prodModel.setValue("specification_tag", model.getValue("specification_tag",  rowIndex));
                prodModel.setValue("packinglist", model.getValue("packinglist",  rowIndex));
                prodModel.setValue("guarantee", model.getValue("guarantee",  rowIndex));
                prodModel.setValue("thumbnail", model.getValue("thumbnail",  rowIndex));
                prodModel.setValue("picture1", model.getValue("picture1",  rowIndex));
                prodModel.setValue("picture2", model.getValue("picture2",  rowIndex));
                prodModel.setValue("picture3", model.getValue("picture3",  rowIndex));
                prodModel.setValue("picture4", model.getValue("picture4",  rowIndex));

                // A null tag leaves the editor showing its previous text, even though the model
                // field was set to null above.
                if (null != model.getValue("content_tag",  rowIndex)) {
                    content.setText(String.valueOf(model.getValue("content_tag",  rowIndex)));
                }
                if (null != model.getValue("specification_tag",  rowIndex)) {
                    specification.setText(String.valueOf(model.getValue("specification_tag",  rowIndex)));
                }

                if(null != getView().getParentView()){
                    // The goods status decides whether the parent panels can be edited: "A"
                    // enables them and any other status disables them. Without goods, their state
                    // is left as it was.
                    if (null != model.getValue("goods")) {
                        DynamicObject goods = (DynamicObject) model.getValue("goods");
                        if ("A".equals(goods.getString("status"))) {
                            getView().getParentView().setEnable(Boolean.TRUE, new String[]{"flexpanelap", "pl_bizinfo"});
                        } else {
                            getView().getParentView().setEnable(Boolean.FALSE, new String[]{"flexpanelap", "pl_bizinfo"});
                        }
                    }
                    // Sends the parent view's pending changes to the client, because they were
                    // made from this child form.
                    getView().sendFormAction(getView().getParentView());
                }
                getPageCache().remove("updateSkuField");
            }
        }

    }
	
	@Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");
        for (DynamicObject row : baseattributeentry) {
            // "seq" is 1-based, while model row indexes are 0-based.
            int index = row.getInt("seq") - 1;
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            if (null != prodattribute) {
                this.getModel().setValue("prodattributetext", prodattribute.getString("name"), index);
                DynamicObject prodattributegroup = prodattribute.getDynamicObject("prodattributegroup");
                if (null!=prodattributegroup) {
                	this.getModel().setValue("prodattributegrouptext", prodattributegroup.getString("name"), index);
                }
            }
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
            if (null != prodattributevalue) {
                this.getModel().setValue("prodattributevaluetext", prodattributevalue.getString("name"), index);
            }
        }
        DynamicObjectCollection saleattributeentry =dataEntity.getDynamicObjectCollection("saleattributeentry");
        for (DynamicObject row : saleattributeentry) {
            int index = row.getInt("seq") - 1;
            DynamicObject saleprodattribute = row.getDynamicObject("saleprodattribute");
            if (null != saleprodattribute) {
                this.getModel().setValue("saleprodattributetext", saleprodattribute.getString("name"), index);
                DynamicObject prodattributegroup = saleprodattribute.getDynamicObject("prodattributegroup");
                if (null!=prodattributegroup) {
                    this.getModel().setValue("saleprodattrgrouptext", prodattributegroup.getString("name"), index);
                }
            }
            DynamicObjectCollection saleatrvalueentry = row.getDynamicObjectCollection("saleatrvalueentry");
            for (DynamicObject subRow : saleatrvalueentry) {
            	int subIndex = subRow.getInt("seq") - 1;
                DynamicObject saleprodattributevalue = subRow.getDynamicObject("saleprodattributevalue");
                if (null != saleprodattributevalue) {
                    // The sub-entry value is written at (sub-row, parent row), so each nested row
                    // gets its own display text.
                    this.getModel().setValue("saleprodattrvaluetext", saleprodattributevalue.getString("name"), subIndex, index);
                }
            }
        }
    }
	
}
