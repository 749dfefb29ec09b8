// Stand-in for the host platform: the server's urls; the domain comes from the run's context "domain".
package kd.bos.url;

import kd.bos.stub.Host;

public class UrlService {
    public static String getDomainContextUrl() {
        String domain = Host.context.getString("domain");
        return domain != null ? domain : "http://localhost:8080/ierp";
    }
}
