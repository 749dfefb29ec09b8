/*
 * Edit form for one mapping between an e-commerce unit and a standard unit. The custom parameter
 * pkId marks an edit of an existing pmm_unitmapping row; without it the form creates a mapping,
 * optionally prefilled with a platform from platformid. New data is prefilled from those
 * parameters, and in edit mode the ecunit field is locked. Before save, the form checks
 * permission, required fields and, on create only, duplicates. After the form's own save succeeds,
 * `saveUnitMapping` writes the mapping through a separate save operation, and the form closes only
 * when that save succeeds.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.ExceptionUtil;

/**
 * 计量单位映射表单
 *
 */
public class PmmUnitMappingEdit extends AbstractFormPlugin {


    /**
     * Used only to log the details of a failed mapping save.
     */
    private static final Log log = LogFactory.getLog(PmmUnitMappingEdit.class);

    /**
     * 初始化电商计量单位数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    /**
     * @Description 初始化电商计量单位列表数据
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object pkId = customParams.get("pkId");
        // Edit mode: pkId is turned into a long through its string form, so a non-numeric value
        // throws `NumberFormatException`.
        if (null != pkId) {
            String platform, ecunit;
            DynamicObject dynamicObject = null;
            QFilter qFilter = new QFilter("id","=",Long.parseLong(String.valueOf(customParams.get("pkId"))));
            dynamicObject = QueryServiceHelper.queryOne("pmm_unitmapping", "platform,ecunit,unit", qFilter.toArray());
            // If no row has this id, the fields stay empty.
            if(null!=dynamicObject){
            	platform = dynamicObject.getString("platform");
            	ecunit = dynamicObject.getString("ecunit");
                this.getModel().setValue("platform", platform);
                this.getModel().setValue("ecunit", ecunit);
                this.getModel().setValue("unit", dynamicObject.getLong("unit"));
            }
        }else{
             // Create mode with platformid, an id of a pmm_ecadmit row. Only a row whose platform
             // is not the self platform fills the platform field; otherwise it stays blank.
             if(null!=customParams.get("platformid")){
            	 String platform=null;
            	 DynamicObject dynamicObject = null;
            	 QFilter qFilter = new QFilter("id","=",Long.parseLong(String.valueOf(customParams.get("platformid"))));
            	 qFilter.and(new QFilter("platform","!=",EcPlatformEnum.ECPLATFORM_SELF.getVal()));
            	 dynamicObject = QueryServiceHelper.queryOne("pmm_ecadmit", "platform", qFilter.toArray());
            	if(null!=dynamicObject){
               	platform = dynamicObject.getString("platform");
               	this.getModel().setValue("platform", platform);
            	}
            }
        }
    }

    /**
     * 保存前校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // Matches "save" ignoring case. All checks live in `saveValid`, which cancels by setting
        // `args.setCancel`.
        if (key.equalsIgnoreCase("save")) {
            saveValid(args);
        }
    }

    /**
     * 控制编辑页面
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // In edit mode the e-commerce unit cannot be changed; the platform and unit fields stay
        // editable.
        if (null != customParams.get("pkId")) {
            this.getView().setEnable(false, "ecunit");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After the form's own save, a separate pmm_unitmapping save is built from the field
        // values. The form closes only when that second save succeeded; a failure is shown and
        // the form stays open.
        if ("save".equals(operateKey) && saveUnitMapping()) {
            this.getView().close();
        }
    }

    /**
     * 保存计量单位映射
     */
    private boolean saveUnitMapping() {

        DynamicObject unitMappingInfo = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object pkId = customParams.get("pkId");
        if (null != pkId) {
            // Edit loads the stored row by pkId; create starts a new pmm_unitmapping object.
            unitMappingInfo = BusinessDataServiceHelper.loadSingle(pkId, "pmm_unitmapping");
        } else {
            unitMappingInfo = ORM.create().newDynamicObject("pmm_unitmapping");
        }
        // A pkId that no longer loads ends the save here with a message.
        if (null == unitMappingInfo) {
            this.getView().showErrorNotification(ResManager.loadKDString("计量单位映射已不存在，请刷新后重试。", "PmmUnitMappingEdit_5", "scm-pmm-formplugin", new Object[0]));
            return false;
        }
        unitMappingInfo.set("ecunit", this.getModel().getValue("ecunit"));
        unitMappingInfo.set("unit", this.getModel().getValue("unit"));
        unitMappingInfo.set("platform", this.getModel().getValue("platform"));
        // The mapping's name always copies the ecunit value.
        unitMappingInfo.set("name", this.getModel().getValue("ecunit"));
        // These fixed values are written on every save, including edits, so an edit also replaces
        // creator with the current user.
        unitMappingInfo.set("mappingresult", "1");
        unitMappingInfo.set("creator", RequestContext.get().getCurrUserId());
        unitMappingInfo.set("enable", "1");
        unitMappingInfo.set("status", "C");
        OperateOption option = OperateOption.create();
        // Both option variables are passed as strings, "true" and "false".
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_unitmapping", new DynamicObject[]{unitMappingInfo}, option);
        if (!saveResult.isSuccess()) {
            // The same error text is both logged and shown. The caller decides whether to close
            // from the returned success flag.
            log.error("@@@pmm_unitmapping_save" + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            this.getView().showErrorNotification(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
        }
        return saveResult.isSuccess();
    }


    /**
     * 保存校验
     */
    private void saveValid(BeforeDoOperationEventArgs args) {
        //判断权限
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (!isSuperUser) {
        	Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // One permission item is checked on create and another when pkId is present. The
            // message chosen below follows the same switch.
            String permissionItems = "47156aff000000ac";
            if (null != customParams.get("pkId")) {
                permissionItems = "4715a0df000000ac";
            }
            // 获取当前用户有权限的组织
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, null, "pmm_unitmapping", permissionItems);
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            // No organisation holding the item cancels the save with the create or modify message.
            if (permOrgs.size() == 0){
                String msgString = ResManager.loadKDString("您没有“计量单位映射”的“新增”权限，请联系管理员。", "PmmUnitMappingEdit_3", "scm-pmm-formplugin", new Object[0]);
                if (null != customParams.get("pkId")) {
                    msgString = ResManager.loadKDString("无“计量单位映射”的“修改”权限，请联系管理员。", "PmmUnitMappingEdit_4", "scm-pmm-formplugin", new Object[0]);
                }
                this.getView().showErrorNotification(msgString);
                args.setCancel(true);
                return;
            }
        }
        Object ecunit = this.getModel().getValue("ecunit");
        Object unit = this.getModel().getValue("unit");
        // Null, empty or blank values all cancel; for example "  " trims to empty.
        if (ObjectUtils.isEmpty(ecunit) || StringUtils.isEmpty(String.valueOf(ecunit).trim())) {
            String msgString = ResManager.loadKDString("电商计量单位不能为空。", "PmmUnitMappingEdit_0", "scm-pmm-formplugin", new Object[0]);
            this.getView().showErrorNotification(msgString);
            args.setCancel(true);
            return;

        }
        // Same emptiness rule as for ecunit, applied to the standard unit.
        if (ObjectUtils.isEmpty(unit) || StringUtils.isEmpty(String.valueOf(unit).trim())) {
            String msgString = ResManager.loadKDString("标准计量单位不能为空。", "PmmUnitMappingEdit_1", "scm-pmm-formplugin", new Object[0]);
            this.getView().showErrorNotification(msgString);
            args.setCancel(true);
            return;

        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        
        // Duplicate ecunit within one platform is checked only on create, and edits are not
        // checked. The message names the chosen platform by its non-self pmm_ecadmit row, or by
        // its code when it has none.
        if (null == customParams.get("pkId")) {
        	
        	// The match is exact and untrimmed. With "kg" already stored on a platform, a new "kg"
        	// is rejected, but "kg " passes this check.
        	QFilter qFilter = new QFilter("ecunit","=",ecunit);
        	qFilter.and(new QFilter("platform", "=", this.getModel().getValue("platform")));
        	boolean exists = QueryServiceHelper.exists("pmm_unitmapping", qFilter.toArray());
        	if(exists){
        		QFilter ecqFilter = new QFilter("platform","=",this.getModel().getValue("platform"));
            	ecqFilter.and(new QFilter("platform","!=",EcPlatformEnum.ECPLATFORM_SELF.getVal()));
            	DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_ecadmit", "name", ecqFilter.toArray());
            	// Falls back to the raw platform value when no non-self pmm_ecadmit row has that
            	// platform.
            	String ecname = null == dynamicObject ? String.valueOf(this.getModel().getValue("platform")) : dynamicObject.getString("name");
        		String msgString = ResManager.loadKDString("电商平台：{0}，已存在名称为“{1}”的计量单位，请录入其他名称。",
        				"PmmUnitMappingEdit_2", "scm-pmm-formplugin", new Object[]{ecname,ecunit});
        		this.getView().showErrorNotification(msgString);
                args.setCancel(true);
                return;
        	}

        }

    }


}
