// Stand-in for the host platform: the application cache, one region per key, held in memory for the run.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.Host;

public class AppCache {
    /** The region of a key (e.g. a page id). */
    @SuppressWarnings("unchecked")
    public static IAppCache get(String region) {
        Map<String, Object> values = (Map<String, Object>) Host.cache.computeIfAbsent("appcache:" + region, k -> new HashMap<>());
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                values.put(key, value);
                Host.print("app cache " + region + " " + key + " = " + value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
