/*
 * Encodes bytes to Base64 text and back through Android's own Base64 class, using NO_WRAP so the
 * text has no line breaks; decode reads the string's UTF-8 bytes.
 */
package com.solbevik.pigface.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 编解码 (used for the remembered password).
 */
public class Base64 {

    public static String encode(byte[] data) {
        return new String(android.util.Base64.encode(data, android.util.Base64.NO_WRAP));
    }

    public static byte[] decode(String str) throws UnsupportedEncodingException {
        return android.util.Base64.decode(str.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
    }
}
