// Stand-in for the host platform: the numbering (code) rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String bizObjectId;

    public CodeRuleInfo(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }
}
