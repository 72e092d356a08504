/*
 * Sends one HTTPS GET request. The params are encoded into a query appended to the base URL, and
 * headers added through the chainable addHeader are applied when execute runs. execute returns the
 * status code and UTF-8 body as an HttpResponse and closes the stream and connection in finally.
 * Because the connection is cast to HttpsURLConnection, a plain http URL fails with
 * ClassCastException.
 */
package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger;

public class HttpRequest {

    private final String baseUrl;
    private final Map params;

    private final Map headers;

    public HttpRequest(String url, Map params) {
        this.baseUrl = url;
        this.params = params;
        this.headers = new HashMap();
    }

    /**
     * Keys are appended as is, and values are URL-encoded as UTF-8, with a null value giving
     * "key=". For example, {q: "a b"} becomes "q=a+b". Pair order follows the map's iteration, an
     * empty map gives "", and non-String keys or values throw ClassCastException.
     */
    private String buildQuery(Map params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        Iterator it = params.entrySet().iterator();
        if (!it.hasNext()) {
            return "";
        }
        Map.Entry entry = (Map.Entry) it.next();
        result.append(((String) entry.getKey()));
        result.append("=");
        result.append(entry.getValue() != null ? URLEncoder.encode((String) entry.getValue(), "UTF-8") : "");

        while (it.hasNext()) {
            Map.Entry item = (Map.Entry) it.next();

            result.append("&");
            result.append(((String) item.getKey()));
            result.append("=");
            result.append(item.getValue() != null ? URLEncoder.encode((String) item.getValue(), "UTF-8") : "");
        }
        return result.toString();
    }


    private String appendQuery(String fullUrl, Map params) throws UnsupportedEncodingException {

        String query = buildQuery(params);

        if (query.isEmpty()) {
            return fullUrl;
        }

        if (fullUrl.contains("?")) {
            return fullUrl + (!fullUrl.endsWith("&") ? "&" + query : query);
        }

        return fullUrl + "?" + query;
    }

    /**
     * Reads characters until end of stream and leaves closing the stream to the caller.
     */
    private String readBody(InputStream is) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        char[] buffer = new char[8192];
        StringBuilder builder = new StringBuilder();

        int read = -1;
        while ((read = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, read);
        }
        return builder.toString();
    }

    /**
     * Both connect and read wait at most 10 s. getInputStream throws IOException for error
     * statuses, so no HttpResponse is built for them, though the finally block still disconnects.
     */
    public HttpResponse execute() throws IOException {

        InputStream inputStream = null;
        HttpsURLConnection urlConnection = null;
        try {
            String fullUrl = appendQuery(baseUrl, params);
            Logger.getInstance().info("GET Request URL: " + fullUrl);

            URL url = new URL(fullUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(10000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");

            for (Iterator i = headers.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                urlConnection.addRequestProperty((String) e.getKey(), (String) e.getValue());
            }

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            inputStream = urlConnection.getInputStream();

            String body = null;

            if (inputStream != null) {
                body = readBody(inputStream);
            }

            return new HttpResponse(responseCode, body);

        } finally {

            if (inputStream != null) {
                inputStream.close();
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Put replaces any earlier header with the same key. The call must come before execute to take
     * effect.
     */
    public HttpRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }
}
