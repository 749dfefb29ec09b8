package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.util.DynamicObjectUtil;

public class GoodsManageEdit extends AbstractMalFormPlugin implements BeforeF7SelectListener, RowClickEventListener,
        InputFocusListener, HyperLinkClickListener, UploadListener {

    /**
     * 校验spu
     */
    private void checkSpu(BeforeDoOperationEventArgs args) {
        // The product change form never runs the SPU checks.
        if ("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
            return;
        }
        // 多规格才校验SPU
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(getModel().getDataEntity(true));
        // Entities without a mulmodel property skip every check below.
        if (properties.contains("mulmodel")) {
            Object mulmodel = getModel().getValue("mulmodel");
            // A null mulmodel becomes "null", which parses as false and takes the single-spec
            // branch.
            if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
                String skuPageId = getPageCache().get("skuPageId");
                // If multi-spec has no cached child page id, nothing is validated and the
                // operation proceeds.
                if (!StringUtils.isEmpty(skuPageId)) {
                    // 批量保存SKU时不需要重新校验
                    if (null != getPageCache().get("batchsavesku")) {
                        // The batchsavesku cache flag is consumed here. Only the one operation
                        // that follows it skips validation; the next save validates again.
                        getPageCache().remove("batchsavesku");
                        return;
                    }
                    // The SKU checks read the model of the child view whose page id is cached, not
                    // this form's model.
                    IDataModel prodModel = getView().getView(skuPageId).getModel();
                    // 校验基本规格
                    DynamicObjectCollection baseattributeentry =
                            prodModel.getDataEntity(true).getDynamicObjectCollection("baseattributeentry");
                    // 基本规格不能为空
                    if (baseattributeentry.size() == 0) {
                        String msg = ResManager.loadKDString("请先填写“基本规格”。", "GoodsManageEdit_19",
                                "scm-pmm-formplugin");
                        getView().showErrorNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                    DynamicObjectCollection spuskumapentry =
                            prodModel.getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
                    // 关联SKU不能为空
                    if (spuskumapentry.size() == 0) {
                        String msg = ResManager.loadKDString("“关联SKU”为空，请先“生成关联SKU”。", "GoodsManageEdit_17",
                                "scm-pmm-formplugin");
                        getView().showErrorNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                    // SPU数据规则校验
                    String errStr = validateSpu(prodModel);
                    // validateSpu returns an empty string when no row fails.
                    if (errStr.length() > 0) {
                        String msg = ResManager.loadKDString("处理失败。", "GoodsManageEdit_11", "scm-pmm-formplugin");
                        getView().showMessage(msg, errStr, MessageTypes.Default);
                        args.setCancel(true);
                        return;
                    }
                    String orgId = null;
                    CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("pmm_prodmanage",
                            getModel().getDataEntity(true), orgId);
                    // 无编码规则时校验SKU编码是否为空或重复
                    if (null == codeRule) {
                        Set<Integer> emptySeq = new HashSet<>(16);
                        Set<Integer> repeatSeq = new HashSet<>(16);
                        for (DynamicObject row : spuskumapentry) {
                            if (StringUtils.isEmpty(row.getString("skunumber"))) {
                                emptySeq.add(row.getInt("seq"));
                            }
                        }
                        // Each row is compared with every other row by seq and skunumber. A
                        // duplicate marks every row involved, so rows 1 and 3 both holding "A"
                        // give repeatSeq {1, 3}, which counts as two problems.
                        for (DynamicObject row : spuskumapentry) {
                            if (StringUtils.isEmpty(row.getString("skunumber"))) {
                                continue;
                            }
                            for (DynamicObject tarRow : spuskumapentry) {
                                // Empty numbers are skipped so they are reported only as empty,
                                // never as duplicates.
                                if (StringUtils.isEmpty(tarRow.getString("skunumber")) || row.getInt("seq") == tarRow.getInt("seq")) {
                                    continue;
                                }
                                if (row.getString("skunumber").equals(tarRow.getString("skunumber"))) {
                                    repeatSeq.add(row.getInt("seq"));
                                }
                            }
                        }
                        // Exactly one problem is shown as a single notification. Two or more are
                        // listed together in one message box. HashSet order is not seq order, so
                        // the listed rows may appear unsorted.
                        if (emptySeq.size() + repeatSeq.size() == 1) {
                            // “商品编码”为空
                            if (emptySeq.size() > 0) {
                                String msg = ResManager.loadKDString("请填写“关联SKU”第{0}行：“商品编码”。",
                                        "GoodsManageEdit_9", "scm-pmm-formplugin", emptySeq.toArray()[0]);
                                getView().showErrorNotification(msg);
                            }
                            // “商品编码”重复
                            if (repeatSeq.size() > 0) {
                                String msg = ResManager.loadKDString("“关联SKU”第{0}行：“商品编码”已存在，请修改。",
                                        "GoodsManageEdit_10", "scm-pmm-formplugin", repeatSeq.toArray()[0]);
                                getView().showErrorNotification(msg);
                            }
                            args.setCancel(true);
                            return;
                        } else if (emptySeq.size() + repeatSeq.size() > 1) {
                            StringBuilder strBuilder = new StringBuilder();
                            // “商品编码”为空
                            for (Integer seq : emptySeq) {
                                strBuilder.append(ResManager.loadKDString("请填写“关联SKU”第{0}行：“商品编码”。",
                                        "GoodsManageEdit_9", "scm-pmm-formplugin", seq)).append("\n");
                            }
                            // “商品编码”重复
                            for (Integer seq : repeatSeq) {
                                strBuilder.append(ResManager.loadKDString("“关联SKU”第{0}行：“商品编码”已存在，请修改。",
                                        "GoodsManageEdit_10", "scm-pmm-formplugin", seq)).append("\n");
                            }
                            if (strBuilder.length() > 0) {
                                String msg = ResManager.loadKDString("处理失败。", "GoodsManageEdit_11",
                                        "scm-pmm-formplugin");
                                getView().showMessage(msg, strBuilder.toString(), MessageTypes.Default);
                            }
                            args.setCancel(true);
                            return;
                        }
                    }
                    // Required-field checks run whether or not a code rule exists, but only after
                    // numbering passes.
                    String strBuilder = validateSpuMustInput(spuskumapentry);
                    if (strBuilder.length() > 0) {
                        String msg = ResManager.loadKDString("处理失败。", "GoodsManageEdit_11", "scm-pmm-formplugin");
                        getView().showMessage(msg, strBuilder, MessageTypes.Default);
                        args.setCancel(true);
                        return;
                    }
                    // 是否进入新增规格流程，弹出提示框确认是否生成
                    int goodsCount = 0;
                    for (DynamicObject row : spuskumapentry) {
                        if (null == row.get("goods")) {
                            ++goodsCount;
                        }
                    }
                    // The operate key goes into the page cache before any cancel below. It is then
                    // still available there after a confirm dialog is answered.
                    String key = ((AbstractOperate) args.getSource()).getOperateKey();
                    getPageCache().put("operate", key);
                    // Rows without goods are SKUs not generated yet. The operation is cancelled,
                    // and the answer comes back through the "batchsavesku" callback.
                    if (goodsCount > 0) {
                        args.setCancel(true);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("batchsavesku", this);
                        // 将按规格自动生成{0}个SKU，确定生成吗？
                        String confirmTip =
                                ResManager.loadKDString("将按规格自动生成{0}个SKU，确定生成吗？", "GoodsManageEdit_4",
                                        "scm-pmm-formplugin", goodsCount);
                        getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                confirmCallBacks);
                    } else {
                        // 共性字段变化校验提示
                        boolean isChange = checkFieldChange();
                        if (!isChange) {
                            args.setCancel(true);
                        }
                    }
                }
            } else {
                // 单规格编辑时处理事件
                DynamicObject dataEntity = getModel().getDataEntity(true);
                // 校验商品规格
                DynamicObjectCollection prodattributeentry = dataEntity.getDynamicObjectCollection("prodattributeentry");
                // Match errors and missing-value errors are collected separately so that missing
                // values can be reported first.
                StringBuilder msgBuilder = new StringBuilder();
                StringBuilder mustInputMsgBuilder = new StringBuilder();
                for (DynamicObject row : prodattributeentry) {
                    DynamicObject prodattribute = row.getDynamicObject("prodattribute");
                    DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
                    String prodattributetext = row.getString("prodattributetext").trim();
                    String prodattributevaluetext = row.getString("prodattributevaluetext").trim();
                    // 检查规格名称是否存在
                    if ((null != prodattribute && prodattributetext.equals(prodattribute
                            .getDynamicObject("prodattributename").getString("name")))) {
                        // 校验规格分组是否匹配
                        DynamicObject prodattributegroup = prodattribute.getDynamicObject("prodattributegroup");
                        String prodattributegrouptext = row.getString("prodattributegrouptext").trim();
                        // A group mismatch is either a group text with no linked group, or a
                        // linked group whose name differs from the text. Empty text with no linked
                        // group passes.
                        if ((null == prodattributegroup && !StringUtils.isEmpty(prodattributegrouptext))
                                || (null != prodattributegroup && !prodattributegrouptext
                                .equals(prodattributegroup.getString("name")))) {
                            // “商品规格”第{0}行：“规格名称”无法匹配“规格分组”，请修改。
                            String msg = ResManager.loadKDString("“商品规格”第{0}行：“规格名称”无法匹配“规格分组”，请修改。",
                                    "GoodsManageEdit_30", "scm-pmm-formplugin", row.getInt("seq"));
                            msgBuilder.append(msg).append("\n");
                        }
                    } else if (null != prodattributevalue && prodattributevaluetext
                            .equals(prodattributevalue.getString("name"))) { // 检查规格值是否存在
                        String msg = ResManager.loadKDString("“商品规格”第{0}行：“规格值”无法匹配“规格名称”，请修改。",
                                "GoodsManageEdit_31", "scm-pmm-formplugin", row.getInt("seq"));
                        msgBuilder.append(msg).append("\n");
                    }
                    // 检查规格值是否为空
                    if (StringUtils.isEmpty(prodattributevaluetext.trim())) {
                        String msg = ResManager.loadKDString("请填写“商品规格”第{0}行：“规格值”。",
                                "GoodsManageEdit_35", "scm-pmm-formplugin", row.getInt("seq"));
                        mustInputMsgBuilder.append(msg).append("\n");
                    }
                }
                // Missing spec values take precedence over match errors. Match errors show only
                // when every row has a value. The title reads "submit failed" for submit and "save
                // failed" otherwise.
                if (mustInputMsgBuilder.length() > 0) {
                    String key = ((AbstractOperate) args.getSource()).getOperateKey();
                    String msg = ResManager.loadKDString("保存失败。", "GoodsManageEdit_33", "scm-pmm-formplugin");
                    if ("submit".equals(key)) {
                        msg = ResManager.loadKDString("提交失败。", "GoodsManageEdit_34", "scm-pmm-formplugin");
                    }
                    getView().showMessage(msg, mustInputMsgBuilder.toString(), MessageTypes.Default);
                    args.setCancel(true);
                    return;
                }
                if (msgBuilder.length() > 0) {
                    String msg = ResManager.loadKDString("处理失败。", "GoodsManageEdit_11", "scm-pmm-formplugin");
                    getView().showMessage(msg, msgBuilder.toString(), MessageTypes.Default);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * SPU必填校验
     */
    private String validateSpuMustInput(DynamicObjectCollection spuskumapentry) {
        // Each missing field adds one line per row. An empty string means every row passed.
        StringBuilder strBuilder = new StringBuilder();
        for (DynamicObject row : spuskumapentry) {
            if (StringUtils.isEmpty(row.getString("skuname"))) {
                // “关联SKU”第{0}行：请填写“商品名称”。
                strBuilder.append(ResManager.loadKDString("“关联SKU”第{0}行：请填写“商品名称”。", "GoodsManageEdit_12",
                        "scm-pmm-formplugin", row.getInt("seq")))
                        .append("\n");
            }
            // Zero is treated as missing. compareTo ignores scale, so 0.00 fails as well.
            if ((null == row.getBigDecimal("taxprice") || BigDecimal.ZERO.compareTo(row.getBigDecimal("taxprice")) == 0)) {
                // 请填写“关联SKU”第{0}行：“结算价”。
                strBuilder.append(ResManager.loadKDString("请填写“关联SKU”第{0}行：“结算价”。", "GoodsManageEdit_13",
                        "scm-pmm-formplugin", row.getInt("seq")))
                        .append("\n");
            }
            if (StringUtils.isEmpty(row.getString("thumbnail"))) {
                // “关联SKU”第{0}行：请录入“商品主图”。
                strBuilder.append(ResManager.loadKDString("“关联SKU”第{0}行：请录入“商品主图”。", "GoodsManageEdit_14",
                        "scm-pmm-formplugin", row.getInt("seq")))
                        .append("\n");
            }
        }
        return strBuilder.toString();
    }

    /**
     * 校验有效性
     */
    private String validateSpu(IDataModel prodModel) {
        StringBuilder errStr = new StringBuilder();
        DynamicObjectCollection baseattributeentry =
                prodModel.getDataEntity(true).getDynamicObjectCollection("baseattributeentry");
        for (DynamicObject row : baseattributeentry) {
            // A row fails if its name or value text is blank after trim. Both blank give the row
            // prefix, the name label, then "、" with the value label, then the closing text on one
            // line. Only a blank value gives the prefix followed directly by "、".
            if (StringUtils.isEmpty(row.getString("prodattributetext").trim())
                    || StringUtils.isEmpty(row.getString("prodattributevaluetext").trim())) {
                // 基本规格第{0}行
                errStr.append(ResManager.loadKDString("基本规格第{0}行", "GoodsManageEdit_20", "scm-pmm-formplugin",
                        row.getInt("seq")));
                if (StringUtils.isEmpty(row.getString("prodattributetext").trim())) {
                    // “规格名称”
                    errStr.append(ResManager.loadKDString("“规格名称”", "GoodsManageEdit_21", "scm-pmm-formplugin"));
                }
                if (StringUtils.isEmpty(row.getString("prodattributevaluetext").trim())) {
                    // 、规格值
                    errStr.append("、“").append(ResManager.loadKDString("规格值", "GoodsManageEdit_22", "scm-pmm-formplugin"))
                            .append("”");
                }
                // 不能为空。
                errStr.append(ResManager.loadKDString("不能为空。", "GoodsManageEdit_23", "scm-pmm-formplugin"))
                        .append("\n");
            }
        }
        return errStr.toString();
    }

    /**
     * 共性字段变化校验
     */
    private boolean checkFieldChange() {
        // The "fields" cache holds a JSON map of the original keyword and reference ids. If it is
        // empty, nothing is compared and true is returned.
        String fields = getPageCache().get("fields");
        if (!StringUtils.isEmpty(fields)) {
            Map<String, String> fieldMap = (Map<String, String>) SerializationUtils.fromJsonString(fields, Map.class);
            String keyword = fieldMap.get("keyword");
            String asstunit = fieldMap.get("asstunit");
            String materiel = fieldMap.get("materiel");
            String brand = fieldMap.get("brand");
            String unit = fieldMap.get("unit");

            DynamicObject info = getModel().getDataEntity(true);
            String tarKeyWord = info.getString("keyword");
            String tarAsstUnit = info.getDynamicObject("asstunit") == null ? "" : info.getString("asstunit.id");
            String tarMaterial = info.getDynamicObject("materiel") == null ? "" : info.getString("materiel.id");
            String tarBrand = info.getDynamicObject("brand") == null ? "" : info.getString("brand.id");
            String tarUnit = info.getDynamicObject("unit") == null ? "" : info.getString("unit.id");
            // Changing any one of the five shared fields triggers the dialog. A cleared reference
            // compares as "", the same as its empty counterpart above.
            if (!keyword.equals(tarKeyWord) || !materiel.equals(tarMaterial) || !brand.equals(tarBrand)
                    || !asstunit.equals(tarAsstUnit) || !unit.equals(tarUnit)) {
                // 修改内容涉及多规格商品的共性字段，计量单位、商品品牌、搜索关键字、对应ERP物料、辅助单位，
                // 是否同步更新其他规格商品（已上架除外）？
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("fieldcompare", this);
                String confirmTip = ResManager.loadKDString(
                        "修改内容涉及多规格商品的共性字段：计量单位、商品品牌、"
                                + "搜索关键字、对应ERP物料、辅助单位，是否同步更新其他规格商品（已上架除外）？",
                        "GoodsManageEdit_5", "scm-pmm-formplugin");
                // Yes is relabelled "update only this goods" and No "update all spec goods".
                // Cancel keeps its default text.
                Map<Integer, String> btnNameMaps = new HashMap<>(16);
                // 仅更新当前商品。
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("仅更新当前商品。", "GoodsManageEdit_6", "scm-pmm-formplugin"));
                // 更新所有规格商品。
                btnNameMaps.put(MessageBoxResult.No.getValue(),
                        ResManager.loadKDString("更新所有规格商品。", "GoodsManageEdit_7", "scm-pmm-formplugin"));
                // The user's choice arrives through the "fieldcompare" callback.
                getView().showConfirm(confirmTip, "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                        confirmCallBacks, btnNameMaps);
                // False tells the caller that a dialog is pending and the operation must be
                // cancelled.
                return false;
            }
        }
        return true;
    }
}
