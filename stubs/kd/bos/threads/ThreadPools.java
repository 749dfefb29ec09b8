// Stand-in for the host platform: thread pools; a task runs in-process, at once, on the caller's thread.
package kd.bos.threads;

import kd.bos.stub.Host;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        Host.print("thread " + name);
        task.run();
    }
}
