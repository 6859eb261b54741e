// Replaces the in-app-billing sample's Base64 (com.android.vending.billing.util): standard Base64 over java.util.Base64.
package com.android.vending.billing.util;

public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            // The MIME decoder skips characters outside the Base64 alphabet, whereas the billing
            // sample's decoder throws Base64DecoderException for them.
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
