/*
 * STAND-IN for the response-decryption helper (com.am.crypto), which can't be had here.
 * It decrypts nothing: the text comes back unchanged.
 */
package com.am.crypto;

public final class AmJy {

    private AmJy() {
    }

    public static String getResp(String json, String encrypt) {
        return json;
    }
}
