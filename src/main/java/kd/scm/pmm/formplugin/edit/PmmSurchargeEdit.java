/*
 * Surcharge bill plugin. When the supplier field changes, it copies that supplier's business
 * partner from bd_supplier into bizpartner. After a successful save, it clears the Redis cache
 * entry keyed by the saved bill's id and then refreshes the cache for that one id through
 * `MalFeeHandleHelper`.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MalFeeHandleHelper;

public class PmmSurchargeEdit extends AbstractBillPlugIn {
	private static final String BIZPARTER = "bizpartner";
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Reacts only to changes of the supplier property.
		if(e.getProperty().getName().equals("supplier")){
			DynamicObject supplierdy=getModel().getDataEntity().getDynamicObject("supplier");
			// Clearing the supplier leaves bizpartner as it was.
			if(supplierdy==null){
				return;
			}
			QFilter enterFilter = new QFilter("id", "=", supplierdy.getLong("id"));
            DynamicObject dynamicObject = QueryServiceHelper
                    .queryOne("bd_supplier", "id,name,number,bizpartner", new QFilter[] { enterFilter });
            if(dynamicObject!=null){
            	// bizpartner is set from the bd_supplier row's bizpartner id, read as a long.
            	this.getModel().setValue(BIZPARTER, dynamicObject.getLong("bizpartner"));
            }
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// The operate key is taken from the event source cast to `AbstractOperate`.
		String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		if (operateKey.equals("save") && operationResult.isSuccess()) {
	        // Only the first successful pk is used, so one saved bill per save is assumed.
	        String extFeeId = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0).toString();
	        
	        // 清理原接口单ID在redis中缓存的ID
			MalFeeHandleHelper.clearRedisCacheByExtFeeKey(extFeeId);
	        		
			// The old cache entry is cleared first. The refresh then gets a one-element set
			// holding that same id.
			Set<String> idSet = new HashSet<String>(1);			
			idSet.add(extFeeId);
			
			MalFeeHandleHelper.updateCacheExtFee(idSet);
		}
	}
	
}
