// Replaces the maker's common library (com.pf.common.utility.StringCodec): a one-way code of an identifier, so the raw value is not sent.
package com.pf.common.utility;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringCodec {

    private StringCodec() {
    }

    /** SHA-256 of the text as lower-case hex; "" for null or empty text. */
    public static String encode(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
