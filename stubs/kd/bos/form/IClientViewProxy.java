// Stand-in for the host platform: sends actions to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
}
