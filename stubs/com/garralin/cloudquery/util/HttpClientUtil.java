package com.garralin.cloudquery.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's HttpClientUtil (not served by any registry), on the JDK's
 * HttpURLConnection. Params are appended URL-encoded to the url (or posted as a form); a failed
 * request or a non-200 answer gives null. Headers the JDK does not let a caller set, such as Host,
 * are left to the JDK.
 */
public class HttpClientUtil {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

    /**
     * The header in which the clip service names the service whose tiles it used.
     */
    public static final String SERVICE_ID_HEADER = "serviceId";

    public static String doGetString(String url, Map<String, String> params, Map<String, String> headers) {
        byte[] bytes = request("GET", toUrl(url, params), null, headers, null, url);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] doGetBytes(String url, Map<String, String> params, Map<String, String> headers, boolean logFailure) {
        return request("GET", toUrl(url, params), null, headers, null, logFailure ? url : null);
    }

    public static byte[] doGetBytes(String title, String url, Map<String, String> params, Map<String, String> headers) {
        return request("GET", toUrl(url, params), null, headers, null, title);
    }

    /**
     * Posts the params as a form; the service id that the answer names goes into ref.
     */
    public static byte[] doPostBytes(String url, Map<String, String> params, Map<String, String> headers, ObjectReference ref) {
        return request("POST", url, encode(params), headers, ref, url);
    }

    private static String toUrl(String url, Map<String, String> params) {
        String query = encode(params);
        if (query.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> kv : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(kv.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(Objects.toString(kv.getValue(), ""), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    /**
     * title names the request in the log when it fails; a null title logs nothing.
     */
    private static byte[] request(String method, String url, String form, Map<String, String> headers,
                                  ObjectReference ref, String title) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            if (headers != null) {
                headers.forEach(conn::setRequestProperty);
            }
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                if (title != null) {
                    logger.warn(title + " 请求失败, 状态码: " + code);
                }
                return null;
            }
            String serviceId = conn.getHeaderField(SERVICE_ID_HEADER);
            if (ref != null && serviceId != null) {
                ref.setObj(serviceId);
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                is.transferTo(os);
                return os.toByteArray();
            }
        } catch (Exception e) {
            if (title != null) {
                logger.warn(title + " 请求异常: " + e.getMessage());
            }
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
