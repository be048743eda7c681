/*
 * Two static helpers: today's date as a yyyy-MM-dd string in the device's default time zone, and a
 * decoder that turns a Base64 response body into text before handing it to AmJy.
 */
package com.pelvonia.ad.tools;

import android.util.Base64;

import com.am.crypto.AmJy;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DataUtil {

    public static String getCurrentDate() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Base64-decodes data, then passes the text and encrypt to AmJy.getResp. Any exception returns
     * null.
     */
    public static String decodeResponse(String encrypt, String data) {
        try {
            // data must not be null: a null data throws inside the try, so the method returns
            // null. Both the decoding and the new String use the platform default charset.
            byte[] bytes = Base64.decode(data.getBytes(), Base64.DEFAULT);
            String json = new String(bytes);
            return AmJy.getResp(json, encrypt);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
