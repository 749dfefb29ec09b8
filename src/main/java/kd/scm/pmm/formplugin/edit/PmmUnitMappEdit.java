/*
 * Import guard for e-commerce unit mappings. Before each imported data item, it builds a map of
 * admitted platforms from pmm_ecadmit: enabled rows with openstatus "2", belonging to the current
 * tenant, and excluding the self platform. When the item's platform value is not a key in that
 * map, the item is cancelled, its afterImportData is suppressed, and the message names the
 * platform through `EcPlatformEnum`.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class PmmUnitMappEdit extends AbstractFormPlugin {
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		
		
		// The map is rebuilt, with a fresh query, on every call.
		Map<String, String> standardMap = getStandardMap();

		// 电商平台不在已准入的标准平台中时不允许引入
		Object platform = e.getSourceData().get("platform");
		// Only key presence is checked. A missing platform becomes the string "null" through
		// `String.valueOf` and is looked up under that key.
		if(null == standardMap.get(String.valueOf(platform))){
			String name = EcPlatformEnum.fromVal(String.valueOf(platform)).getName();
			String msgString = ResManager.loadKDString("引入失败：电商平台：{0}，不存在，不允许引入。",
					"PmmUnitMappEdit_0", "scm-pmm-formplugin", new Object[]{name});
			e.setCancel(true);
			e.setCancelMessage(msgString);
			// Stops afterImportData from firing for the cancelled item.
			e.setFireAfterImportData(false);
		}
	}
	
	
    
    /**
     * 获取标准电商平台的列表
     */
    private Map<String, String> getStandardMap()
    {
        // key 平台 ； value 平台名称
        Map<String, String> standardMap = new HashMap<String, String>(16);
        // If two rows share a platform, the later row's name overwrites the earlier one; only the
        // keys matter to the caller.
        DynamicObjectCollection standardDyos = getStandardDyos();
        for (DynamicObject row : standardDyos)
        {
            standardMap.put(row.getString("platform"), row.getString("name"));
        }
        return standardMap;
    }
    
    /**
     * 获取标准电商平台的列表
     */
    private DynamicObjectCollection getStandardDyos()
    {
        // All four conditions must hold. The tenant id comes from the current request context.
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("openstatus", "=", "2")
                .and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId()))).and(new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal()));
        // Rows come back sorted by platform in descending order.
        return QueryServiceHelper.query("pmm_ecadmit", "id,number,name,platform,standard.id,standard.number,standard.name", new QFilter[] { qFilter },"platform desc");
    }
}
