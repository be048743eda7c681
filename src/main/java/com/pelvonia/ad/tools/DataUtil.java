package com.pelvonia.ad.tools;

import android.util.Base64;

import com.am.crypto.AmJy;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DataUtil {

    /**
     * Local date as yyyy-MM-dd, in the device's default time zone.
     */
    public static String getCurrentDate() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String currentDate = sdf.format(date);
        return currentDate;
    }

    /**
     * Base64-decodes s, then passes the text and encrypt to AmJy.getResp. Any exception returns
     * null.
     */
    public static String decodeResponse(String encrypt, String s) {
        String resp;
        try {
            byte[] bytes = Base64.decode(s.getBytes(), Base64.DEFAULT);
            String json = new String(bytes);
            resp = AmJy.getResp(json, encrypt);
            return resp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
