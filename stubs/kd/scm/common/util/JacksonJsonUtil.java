// Replacement of the maker's shared library: kd.scm.common.util.JacksonJsonUtil, JSON text to and from objects (handed on to fastjson).
package kd.scm.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JacksonJsonUtil {
    public static String toJSON(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJSON(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
