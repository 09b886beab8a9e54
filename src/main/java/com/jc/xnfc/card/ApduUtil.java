/*
 * Writes APDU trace lines to the Android debug log under the tag "APDU".
 */
package com.jc.xnfc.card;

import android.util.Log;

public class ApduUtil {
    public static void log(String msg) {
        Log.d("APDU", msg);
    }
}
