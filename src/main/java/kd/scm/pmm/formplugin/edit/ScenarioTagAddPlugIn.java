/*
 * Runs the dialog that adds, renames or removes a scenario tag, using the custom parameters the
 * parent form passes in: tagid, tagname, tagnames and hasGoods. The tagid value decides the mode.
 * When it is present, the dialog edits or removes an existing tag. When it is absent, the dialog
 * adds a new tag and the remove button is disabled. Before the tagadd operation runs, checkTag
 * validates the name and copies tagid onto the operation option. After a successful tagadd,
 * returnTagInfo sends a result map to the parent and the view closes. The remove operation ends
 * with an isdeletetag flag sent to the parent, possibly after the user confirms.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ScenarioTagAddPlugIn extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The operation key selects the branch, and any other key does nothing here.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "tagadd":
                // The view closes on every successful tagadd, even when returnTagInfo sends
                // nothing because the result's successId is blank.
                if (args.getOperationResult().isSuccess()) {
                    returnTagInfo(args);
                    this.getView().close();
                }
                break;
            case "remove":
                // remove runs without checking the result of the remove operation.
                remove();
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "tagadd":
                checkTag(args);
                break;
            default:
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing tagid or tagname means add mode, so the remove button is disabled and the tag
        // field stays empty. Otherwise the current name is filled in so the user can edit it.
        if (customParams.get("tagid") == null || customParams.get("tagname") == null) {
            this.getView().setEnable(false, "btn_remove");
        } else {
            String tagname = customParams.get("tagname").toString();
            this.getModel().setValue("tag", tagname);
        }
    }

    /**
     * @描述: 删除标签（如有商品，需要提醒）
     */
    private void remove() {
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        // With no tagid there is nothing to delete, so the method returns silently and the form
        // stays open.
        if (customParams.get("tagid") == null) {
            return;
        }

        // The prompt appears only when hasGoods is exactly the string "true". Otherwise the tag
        // is removed at once: isdeletetag goes back to the parent and the form closes.
        if (customParams.get("hasGoods") == null || !"true".equals(customParams.get("hasGoods").toString())) {
            Map map = new HashMap(16);
            map.put("isdeletetag", "true");
            this.getView().returnDataToParent(map);
            this.getView().close();
            return;
        }
        // Only hasGoods equal to "true" reaches here. The flag is sent later, from
        // confirmCallBack, under the callback id "deletetag".
        String msg = ResManager.loadKDString("该标签下已存在商品，将一并删除，确认要删除吗?", "ScenarioTagAddPlugIn_0", "scm-pmm-formplugin");
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletetag"));

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only the "deletetag" callback with the result "Yes" sends isdeletetag and closes the
        // form. A cancel leaves the form open and sends nothing.
        if ("deletetag".equals(e.getCallBackId()) && "Yes".equals(e.getResultValue())) {
            Map map = new HashMap(16);
            map.put("isdeletetag", "true");
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * @描述: 新增标签前校验标签不能重复
     */
    private void checkTag(BeforeDoOperationEventArgs e) {
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        // 修改标签时，标签名称未变动，取消操作
        if (this.getModel().getValue("tag") != null && customParams.get("tagname") != null
                && customParams.get("tagname").toString().equals(this.getModel().getValue("tag").toString())) {
            e.setCancel(true);
            return;
        }
        // 同一个场景下，标签名称不能重复
        List tagnameList = (List) customParams.get("tagnames");
        // Uses an exact string match against the parent's list of names in the same scenario.
        if (this.getModel().getValue("tag") != null && tagnameList != null
                && tagnameList.contains(this.getModel().getValue("tag").toString())) {
            String msg = ResManager.loadKDString("同一个场景下，标签名称不能重复，请修改标签名称。", "ScenarioTagAddPlugIn_1",
                    "scm-pmm-formplugin");
            this.getView().showTipNotification(msg);
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }
        AbstractOperate operate = (AbstractOperate) e.getSource();
        OperateOption option = operate.getOption();
        // The tagid is set as an option variable only in edit mode, so the operation can read it.
        if (customParams.get("tagid") != null) {
            option.setVariableValue("tagid", (String) customParams.get("tagid"));
        }
    }

    /**
     * @描述: 新增标签后，将标签信息返回给父页面.
     */
    private void returnTagInfo(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        String successId = (String) operationResult.getCustomData().get("successId");
        // In edit mode the map holds isedittag, tagname, name, tagid and isaddtag, so both
        // isaddtag and isedittag are "true". In add mode only name, tagid and isaddtag are sent.
        // In both modes tagid is the successId from the operation result.
        if (operationResult.isSuccess() && StringUtils.isNotBlank(successId)) {
            Map customParams = this.getView().getFormShowParameter().getCustomParams();
            Map returnmap = new HashMap(16);
            if (customParams.get("tagid") != null) {
                returnmap.put("isedittag", "true");
                returnmap.put("tagname", this.getModel().getValue("tag"));
            }
            returnmap.put("name", this.getModel().getValue("tag"));
            returnmap.put("tagid", successId);
            returnmap.put("isaddtag", "true");
            this.getView().returnDataToParent(returnmap);
        }
    }
}
