// Stand-in for the host platform: the shared (distributed) cache, kept in memory.
package kd.bos.cache;

import kd.bos.stub.Host;

public class DistributeSessionlessCache {
    private final String region;

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    /**
     * The value is kept in this run's Host.cache and printed, whereas the platform writes it to
     * its shared distributed cache.
     */
    public void put(String key, String value) {
        Host.cache.put(region + ":" + key, value);
        Host.print("cache put " + key + " = " + value);
    }

    public String get(String key) {
        return (String) Host.cache.get(region + ":" + key);
    }

    public void remove(String key) {
        Host.cache.remove(region + ":" + key);
        Host.print("cache removed " + key);
    }
}
