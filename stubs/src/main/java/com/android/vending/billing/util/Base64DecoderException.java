// Replaces the in-app-billing sample's Base64 (com.android.vending.billing.util): bad Base64 input.
package com.android.vending.billing.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
