// Replacement of the maker's shared library: kd.scm.common.util.DateUtil (date parsing).
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

public class DateUtil {

    /** Parses text with the pattern; text that does not fit throws. */
    public static Date string2date(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
