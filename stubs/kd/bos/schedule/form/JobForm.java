// Stand-in for the host platform: shows a job's progress form; runs the task in-process, then closes
// the form with {"taskinfo": JSON of {status, data}} as its return data, as the host does.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView parent) {
        String className = info.getJobInfo().getTaskClassname();
        Host.print("job " + info.getCaption() + " " + className + (info.isCanBackground() ? " (can go to background)" : ""));
        AbstractTask task = (AbstractTask) Forms.create(className);
        Map<String, Object> taskinfo = new HashMap<>();
        try {
            // Parameters reach the task through JSON, as they do across the host's job service.
            task.execute(RequestContext.get(), JSON.parseObject(JSON.toJSONString(info.getJobInfo().getParams())));
            taskinfo.put("status", "COMPLETED");
        } catch (RuntimeException e) {
            Host.print("job failed: " + e.getMessage());
            taskinfo.put("status", "FAILED");
        }
        taskinfo.put("data", JSON.toJSONString(task.getCustomData()));
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(taskinfo));
        CloseCallBack callBack = info.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
        for (AbstractFormPlugin p : ((FormView) parent).getPlugins()) {
            if (p == callBack.getPlugin() || callBack.getPlugin() == null && p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(e);
            }
        }
    }
}
