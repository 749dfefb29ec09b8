// Stand-in for the host platform: the code-rule service; the entities with a rule are the run's "codeRules".
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

public class CodeRuleServiceHelper {

    /** The entity's code rule, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        List<String> rules = Host.context.getJSONArray("codeRules") == null ? null
                : Host.context.getJSONArray("codeRules").toJavaList(String.class);
        return rules != null && rules.contains(entity) ? new CodeRuleInfo(entity) : null;
    }

    /** The next number of the entity: its name and a running count. */
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        String key = "coderule:" + entity;
        int next = (Integer) Host.cache.getOrDefault(key, 0) + 1;
        Host.cache.put(key, next);
        return entity + "-" + next;
    }
}
