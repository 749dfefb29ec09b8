// Stand-in for the host platform: hands out loggers that write to the standard error stream.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void info(String msg) {
                System.err.println("INFO " + name + ": " + msg);
            }

            @Override
            public void warn(String msg) {
                System.err.println("WARN " + name + ": " + msg);
            }

            @Override
            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                error(msg + ": " + t);
            }
        };
    }
}
