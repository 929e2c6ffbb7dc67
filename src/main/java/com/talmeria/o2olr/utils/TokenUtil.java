/*
 * URL-encodes a token as UTF-8 and wraps it in square brackets, so "a b" becomes "[a+b]".
 */
package com.talmeria.o2olr.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TokenUtil {

    public static String format(String token) {
        String encodeVal = null;
        try {
            encodeVal = "[" + URLEncoder.encode(token, "UTF-8") + "]";
        } catch (UnsupportedEncodingException e) {
            Log.e("TokenUtil", e.getMessage(), e);
        }
        // Returns null when encoding throws, because encodeVal keeps its initial value.
        return encodeVal;
    }

}
