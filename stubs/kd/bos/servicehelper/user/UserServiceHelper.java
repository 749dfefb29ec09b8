// Stand-in for the host platform: the user service; the current user is the run's "user".
package kd.bos.servicehelper.user;

import kd.bos.stub.Host;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return Host.userId();
    }
}
