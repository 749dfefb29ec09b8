/*
 * Backs the product confirmation dialog. When new data is created, it fills the auditor with the
 * current user and biztype from the show parameters. It also keeps the billidlist parameter in the
 * page cache under "select". When the "confirm" operation starts, that cached value is copied into
 * the operation's option, where the operation service can read it.
 */
package kd.scm.pmm.formplugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 *	商品认定
 */
public class PmmProdAuditcfm extends AbstractFormPlugin {

	private static final String KEY_CONFIRM = "confirm";
	private static final String BILLIDLIST = "billidlist";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// The auditor defaults to the user who opened the dialog.
		this.getModel().setValue("auditor_id", RequestContext.get().getCurrUserId());
		
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String billIdList = showParameter.getCustomParam(BILLIDLIST);
		String biztype = showParameter.getCustomParam("biztype");
		IPageCache cache = this.getPageCache();
		// The page cache keeps the bill id list across later requests of this view, so confirm can
		// read it when the operation fires.
		cache.put("select", billIdList);
		this.getModel().setValue("biztype", biztype);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        // Only the "confirm" operation carries the selection; other operations pass through
        // unchanged.
        if (KEY_CONFIRM.equals(operateKey)) {
            confirm(args);
        }
        
	}

	private void confirm(BeforeDoOperationEventArgs
			args) {
		AbstractOperate operate = (AbstractOperate) args.getSource();
		OperateOption op = operate.getOption();
		// The option variable keeps the name "select", the same name as the cache key.
		op.setVariableValue("select", this.getPageCache().get("select"));
	}
}
