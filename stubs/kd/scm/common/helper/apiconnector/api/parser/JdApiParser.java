// Replacement of the maker's shared library: kd.scm.common.helper.apiconnector.api.parser.JdApiParser (service-flow numbers of the JD-family platforms).
package kd.scm.common.helper.apiconnector.api.parser;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class JdApiParser {

    /** The JD-family platforms (JD and JDPRO) share the JD flows, so the JD flow number given serves them; other platforms have no JD flow. */
    public static String getJdApiNumber(String platform, String defaultNumber) {
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
            return defaultNumber;
        }
        return "";
    }
}
