/*
 * Handles the confirm action of a dialog that voids goods monitoring log records. Before the
 * operation runs, it checks that the current user holds the manual-processing permission on
 * pmm_goodsrulelog and that a cancel reason was entered, and cancels the operation otherwise.
 * After the operation, it reads the log ids passed in by the opener and runs operatecancel on them
 * with a message naming the reason and the user, then closes the dialog.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 商品监控日志作废插件
 */
public class PmmCancelLogPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        if ("confirm".equals(operateKey)) {
            // 获取应用id
            String appId = AppMetadataCache.getAppInfo("pmm").getId();
            Object cancelReason = this.getModel().getValue("cancelreason");

            // 判断当前用户是否具有商品监控日志的人工处理权限
            boolean isPer = PermissionServiceHelper.checkPermission(
                    Long.valueOf(RequestContext.get().getCurrUserId()),
                    appId,
                    "pmm_goodsrulelog",
                    "4/BI8I=LMU5J");
            // The permission check runs first and returns early, so a user without the right sees
            // only that error and never the empty-reason one.
            if (!isPer) {
                String msg = ResManager.loadKDString("无“商品监控日志”的“人工处理”权限，请联系管理员。", "PmmCancelLogPlugin_2", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
                return;
            }

            if (StringUtils.isEmpty(String.valueOf(cancelReason))) {
                String msg = ResManager.loadKDString("作废原因不能为空。", "PmmCancelLogPlugin_0", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("confirm".equals(operateKey)) {
            confirm();
        }
    }

    private void confirm() {
        // 获取id
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without an ids custom parameter, nothing is voided and the dialog stays open.
        if (null != customParams.get("ids")) {
            List<Object> ids = (List<Object>) SerializationUtils.fromJsonString(String.valueOf(customParams.get("ids")), List.class);
            List<Long> logIds = new ArrayList<>(16);
            for (Object id : ids) {
                // Each id goes through its string form, so JSON numbers and numeric strings both
                // work: 1024 or "1024" become 1024L. A non-numeric value throws
                // NumberFormatException.
                logIds.add(Long.parseLong(String.valueOf(id)));
            }

            // 获取当前用户
            String userName = RequestContext.get().getUserName();

            // 获取文本框作废原因
            Object cancelReason = this.getModel().getValue("cancelreason");
            // The template fills {0} with the reason and {1} with the user name; for example,
            // reason 重复 by user admin gives 作废原因：重复；作废人：admin。
            String msg = ResManager.loadKDString("作废原因：{0}；作废人：{1}。", "PmmCancelLogPlugin_1",
                    "scm-pmm-formplugin", new Object[]{cancelReason, userName});

            // These option variables travel with the operatecancel call; msg carries the text
            // built above into that operation.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("msg", msg);

            // 批量作废监控日志
            OperationServiceHelper.executeOperate(
                    "operatecancel",
                    "pmm_goodsrulelog",
                    logIds.toArray(),
                    option);
            // The dialog closes right after the call whatever the operation's outcome, since the
            // returned result is not inspected.
            this.getView().close();
        }
    }
}
