// Stand-in for the host platform: calls a service of another cloud/app. The service is the class
// kd.<cloud>.<app>.<service> (a small replacement under stubs/), created and called by method name.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Host.print("service " + cloud + "/" + app + "/" + service + "." + method + " " + Host.show(args));
        Object target = Forms.create("kd." + cloud + "." + app + "." + service);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("no service method " + service + "." + method + Arrays.toString(args));
    }
}
