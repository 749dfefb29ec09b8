// Stand-in for the host platform: a logger; its lines go to the standard error stream.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    default void error(Throwable t) {
        error(String.valueOf(t));
    }

    default void error(String msg, Object arg) {
        error(msg + " " + arg);
    }
}
