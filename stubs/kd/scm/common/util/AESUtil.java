// Replacement of the maker's shared library: kd.scm.common.util.AESUtil, decrypts stored passwords (AES, Base64 text).
package kd.scm.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    /** The key is a setting (system property scm.aes.key, 16 characters); the default serves a local run. */
    private static final String KEY = System.getProperty("scm.aes.key", "pmm-local-aeskey");

    /** Decrypts Base64 AES/ECB/PKCS5 cipher text; text that is not such cipher text throws. */
    public static String decryptToStringNew(String cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }
}
