/*
 * Sends form-encoded HTTP POST requests and formats dates. postRequest builds the body with
 * buildQueryString, gets a new client from createHttpClient, posts the body as UTF-8 and returns
 * the response text in a map, then shuts that client's connection manager down. Date formatting
 * goes through a static cache that keeps one SimpleDateFormat per pattern and per thread.
 */
package com.jc.xnfc.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;


public class HttpUtil {
    /**
     * Set by openConnection to the last URL it parsed.
     */
    private URL  url = null;
	public static final String ENCODING = "UTF-8";
	public static final String DATE_PATTERN = "yyyyMMddHHmmss";


    
	/**
	 * A malformed URL or an I/O error is printed, not thrown; the value returned is result as it
	 * was initialised.
	 */
	public String openConnection (String url) {
    	String result = null;
    	try {
    		this.url = new URL(url);
    		this.url.openConnection();
    		 
    	} catch (MalformedURLException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return result;
    }
    
    /**
     * Each call builds a new client. The connect and socket read timeouts are both 20000 ms, so a
     * stalled server ends the request after 20 seconds.
     */
    private static DefaultHttpClient createHttpClient(String strUrl) {
        DefaultHttpClient httpclient = null;
        String tempUrl = strUrl.toLowerCase();
        httpclient = new DefaultHttpClient();
        if (tempUrl.toLowerCase().startsWith("https")) {
        }
        httpclient.getParams().setParameter("http.connection.timeout", 20000);
        httpclient.getParams().setParameter("http.socket.timeout", 20000);
        return httpclient;
    }
    
    public static Map postRequest(String strUrl, Map paramsMap, String reqDataType) throws URISyntaxException {
        DefaultHttpClient httpclient = null;
        String strRet = "";
        Map retMap = new HashMap();

        String bodyData = null;
        try {
            URI uri = new URI(strUrl);
            if (uri.getPort() == 80) {
                strUrl = strUrl.replaceAll(":80", "");
            }
            httpclient = createHttpClient(strUrl);
            HttpPost httpPost = new HttpPost(strUrl);

            String contentType;
            // Only "key_value" is accepted. Any other type prints an error and returns the empty
            // map, so callers must check for the returnData key.
            if ("key_value".equals(reqDataType)) {
                bodyData = buildQueryString(paramsMap);
                contentType = "application/x-www-form-urlencoded";
                httpPost.addHeader("Content-Type", contentType);
            } else {
                System.out.println("系统错误不支持的请求数据类型：" + reqDataType);
                return retMap;
            }

            BasicHttpEntity entity = new BasicHttpEntity();
            // The content length is the count of UTF-8 bytes rather than characters, because keys
            // are not percent-encoded and may hold characters that take more than one byte.
            ByteArrayInputStream bis = new ByteArrayInputStream(bodyData.getBytes(ENCODING));
            entity.setContent(bis);
            entity.setContentLength(bodyData.getBytes(ENCODING).length);

            httpPost.setEntity(entity);

            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                strRet = EntityUtils
                        .toString(resEntity, ENCODING);
                System.out.println("strRet" + ":" + strRet);
                // The response text is stored under returnData as it is, without parsing.
                if ("key_value".equals(reqDataType) || "native".equals(reqDataType)) {
                    retMap.put("returnData", strRet);
                    System.out.println("ret" + ":" + retMap);
                }
            }
        } catch (IOException e) {
            // I/O failures are only logged, so a failed request returns the same empty map as an
            // unsupported type. A malformed URL instead throws URISyntaxException to the caller.
            System.out.println("发送请求失败，请求URL:" + strUrl + "，POST请求数据:" + bodyData);
        } finally {
            // Each call owns its client, so shutting down its connection manager releases the
            // connection without affecting other requests.
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
                httpclient = null;
            }
        }
        return retMap;
    }



	public String  encodeObject (Object obj) {
		String url = "";
		return url;
	}
    
    
    public static String buildXml(Map paramsMap) {
        StringBuilder xml = new StringBuilder();
        xml.append("<xml>");
        return xml.toString();
    }


    public static Map parseResponse(String responseXml) {
        return null;
    }


    /**
     * Joins entries as key=value pairs separated by &, in the map's iteration order. Only values
     * are URL-encoded in UTF-8; keys are appended as they are, and a null value gives "key=".
     * Example: {a=1, b=x y} gives a=1&b=x+y. A null or empty map returns an empty string.
     */
    public static String buildQueryString(Map params) {
        if (params == null || params.size() == 0) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        Set<Map.Entry<String, String>> entries = params.entrySet();

        for (Map.Entry<String, String> entry : entries) {
            try {
                query.append("&")
                        .append(entry.getKey())
                        .append("=")
                        .append(entry.getValue() != null ? URLEncoder.encode(entry.getValue().toString(), ENCODING) : "");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }


        // Every pair is prefixed with &, so the first character is cut off.
        return query.toString().substring(1);
    }


    // One SimpleDateFormat per pattern and thread, since the class is not thread-safe
    private static Map<String, ThreadLocal<SimpleDateFormat>> FORMAT_CACHE = new ConcurrentHashMap<String, ThreadLocal<SimpleDateFormat>>();

    private static SimpleDateFormat getDateFormat(final String pattern) {
        // The ThreadLocal for a pattern is created the first time that pattern is used.
        // initialValue then builds a separate SimpleDateFormat the first time each thread calls
        // get, so no instance is shared across threads.
        ThreadLocal<SimpleDateFormat> df = FORMAT_CACHE.get(pattern);
        if (df == null) {
            df = new ThreadLocal<SimpleDateFormat>() {
                protected SimpleDateFormat createFormat() {
                    return new SimpleDateFormat(pattern);
                }

                @Override
                protected SimpleDateFormat initialValue() {
                    return createFormat();
                }

            };
            FORMAT_CACHE.put(pattern, df);
        }
        return df.get();
    }


    /**
     * A null date gives null instead of an exception. With DATE_PATTERN the result is 14 digits,
     * year down to second, with no separators.
     */
    public static String formatDate(String formatString, Date date) {
        if (date == null) {
            return null;
        }
        return getDateFormat(formatString).format(date);
    }

}
