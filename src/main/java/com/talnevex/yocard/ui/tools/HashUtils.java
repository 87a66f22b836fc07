package com.talnevex.yocard.ui.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes as 32 lower-case hex digits, the form the server stores and compares.
 */
public class HashUtils {

    public static String MD5(String text) {
        return MD5(new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * Reads the stream to its end without closing it; null if reading fails.
     */
    public static String MD5(InputStream in) {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[8192];
            int byteCount;
            while ((byteCount = in.read(bytes)) > 0) {
                digester.update(bytes, 0, byteCount);
            }
            return hashBytesToString(digester.digest());
        } catch (NoSuchAlgorithmException e) {
            Utils.logError("HashUtils", e);
        } catch (IOException e) {
            Utils.logError("HashUtils", e);
        }
        return null;
    }

    private static String hashBytesToString(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            // 0x100 keeps the leading zero: 0x0A gives "10a", cut to "0a".
            sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }
}
