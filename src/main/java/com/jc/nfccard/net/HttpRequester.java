/*
 * Sends one blocking HTTP GET per call and returns the response body with its line breaks removed.
 * The URL is a base address from the nfccard.server system property or a built-in default, then a
 * fixed service path, then the caller's request text. If the request fails, it returns a JSON
 * object whose _error key holds the exception text. Each call shuts its own client down
 * afterwards.
 */
package com.jc.nfccard.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HttpRequester {
    public String requestService(String request){
        HttpClient httpclient = new DefaultHttpClient();
        StringBuilder builder = new StringBuilder();

        String dwr_url=System.getProperty("nfccard.server", "http://192.168.0.113:8080")+"/d/dwr/mobileService/"+request;

        Log.v("json_url2",dwr_url);
        HttpGet httpget = new HttpGet(dwr_url);
        try {

            HttpResponse response = httpclient.execute(httpget);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent()));
            for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                builder.append(s);
            }
            System.out.println("result== " + builder.toString());
        }  catch (Exception e) {
            e.printStackTrace();
            return "{\"_error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return  builder.toString();
    }
}
