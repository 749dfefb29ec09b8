// Stand-in for the host platform: attachments of a form's page, stored as bos_attachment records.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentFieldServiceHelper {
    public static List<DynamicObject> saveAttachments(String entityNum, String pageId, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            attachment.forEach(record::set);
            record.set("entityNum", entityNum);
            record.set("pageId", pageId);
            saved.add(record);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return saved;
    }
}
