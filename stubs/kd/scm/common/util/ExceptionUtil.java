// Replacement of the maker's shared library: kd.scm.common.util.ExceptionUtil (texts of operation errors and exceptions).
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {

    /** The messages of the operation infos, one per line; "" when there are none. */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringBuilder details = new StringBuilder();
        if (infos != null) {
            for (IOperateInfo info : infos) {
                if (details.length() > 0) {
                    details.append('\n');
                }
                details.append(info.getMessage());
            }
        }
        return details.toString();
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
