/*
 * Declares a parse hook that returns null for any JSON object.
 */
package com.jc.nfccard.net;

import org.json.JSONObject;

public class JsonHandler {
    public Object parse(JSONObject jsonObject){
        return null;
    }
}
