/*
 * Builds request URLs for the backend's mobile.php and related endpoints, and performs HTTP GET
 * and POST calls through UrlUtils, returning bodies as byte streams, text or JSON. buildUrl picks
 * a base by the request's numeric type and appends caller parameters. It then adds a signed query
 * from buildSignedQuery, with device and app fields and an MD5 over the timestamp, device id,
 * appVer, the extra values and a key. requestJson posts when the request has a body and GETs
 * otherwise, and accepts only replies whose status is "1"; fetchFileBytes and fetchWithRetry are
 * built on it. Most failures become null, "" or an empty stream instead of an exception.
 */
package app.server;

import android.text.TextUtils;
import android.util.Base64;

import app.log2.LogWorker;
import app.settings.AppSettings;
import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.CyviFenRequests;
import com.cyvifen.android.netsvpn.CyviFenRequests.ServerUrlSet;
import com.cyvifen.android.utils.Utils;
import com.cyvifen.android.utils.Utils.KeyValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class ServerApi {
    private static ServerApi instance = null;

    private ServerApi() {}

    /**
     * Creates the instance on the first call. The class holds no fields, so every instance behaves
     * the same.
     */
    public static ServerApi getInstance () {
        if(instance == null )
            instance = new ServerApi();

        return instance;
    }

    /**
     * Each fragment starts with & and only the value is URL-encoded; for example, key "t" with
     * value "5" gives "&t=5".
     */
    public static String buildQueryParam(String key, String value) {
        return "&" + key + "=" + Utils.urlEncode(value);
    }


    /**
     * Returns the common query suffix. The hash input is timestamp + deviceId + appVer, then each
     * extra value in list order, then apiKey. Example: with extras a=1 and b=2 the digest covers
     * the timestamp, the id, appVer, "1", "2" and the key, so reordering the extras changes k.
     * my_package, dist, lang and icb are sent but not hashed, and extra must hold KeyValue items
     * for the cast to pass.
     */
    public static String buildSignedQuery(ArrayList extra){
        // ReliableTime is used here, while buildParamMap takes System.currentTimeMillis.
        String timestamp = String.valueOf(ReliableTime.getReliableTime());
        final String apiKey = "API_SECRET_PLACEHOLDER";
        String deviceId = DeviceInfo.getHardwareId();
        String appVer = String.valueOf(4159);
        String lang = Utils.getLanguage();
        StringBuilder hashBuilder = new StringBuilder(timestamp).append(deviceId).append(appVer);
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(buildQueryParam("my_package", CyviFenApplication.getMyPackageName()))
                .append(buildQueryParam("dist", "canopy"))
                .append(buildQueryParam("lang", lang))
                .append(buildQueryParam("t", timestamp))
                .append(buildQueryParam("av", appVer))
                .append(buildQueryParam("h", deviceId))
                .append(buildQueryParam("icb", AppSettings.toFlag(DeviceInfo.isChromeBook())));
        if (extra != null) {
            for (KeyValue kv : (ArrayList<KeyValue>) extra) {
                queryBuilder.append(kv.encodePair());
                hashBuilder.append(kv.getValue());
            }
        }
        String hash = Utils.md5String(hashBuilder.append(apiKey).toString());
        queryBuilder.append(buildQueryParam("k", hash));
        return queryBuilder.toString();
    }

    /**
     * Concatenates each pair's encoded form; an empty list gives "".
     */
    public static String joinParams(ArrayList params) {
        StringBuilder stringBuilder = new StringBuilder();
        for (KeyValue keyValue : (ArrayList<KeyValue>) params) {
            stringBuilder.append(keyValue.encodePair());
        }
        return stringBuilder.toString();
    }

    /**
     * Reads until read returns 0 or -1, then closes the stream. On an IOException the bytes read
     * so far are returned, and if available() itself throws the result is null.
     */
    private ByteArrayOutputStream readStream(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byte[] buffer = new byte[2000];
            byteArrayOutputStream = new ByteArrayOutputStream(inputStream.available());
            while (true) {
                int read = inputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream;
    }

    /**
     * type picks the base: 1 is client_api on the client API base, 2 is devices/api.php with the
     * command, 3 is image_approval, 4 is client_api on the command base, 5 is upload_log.php, and
     * 6 is a fixed save_new_bulk command. Any other type adds no base. Caller params follow, then
     * the signed query built from extra; any exception yields "".
     */
    public static String buildUrl(ApiRequest apiRequest, ArrayList params, ArrayList extra) {
        StringBuilder sb = new StringBuilder();
        try {
            switch (apiRequest.type) {
                case 3:
                    sb.append(buildCommandUrl("image_approval", apiRequest.command));
                    break;
                case 4:
                    sb.append(buildCommandUrl("client_api", apiRequest.command));
                    break;
                case 2:
                    sb.append(ServerUrlSet.devicesBaseUrl);
                    sb.append("/devices/api.php?command=");
                    sb.append(apiRequest.command);
                    break;
                case 1:
                    sb.append(buildClientApiUrl(apiRequest.command));
                    break;
                case 5:
                    sb.append(ServerUrlSet.devicesBaseUrl).append("/upload_log.php?");
                    break;
                case 6:
                    sb.append(buildCommandUrl("cyber_bullying", "save_new_bulk"));
                    break;
            }

            if (params != null) {
                for (KeyValue kv : (ArrayList<KeyValue>) params) {
                    sb.append(kv.encodePair());
                }
            }
            sb.append(buildSignedQuery(extra));
            return sb.toString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Map form of the buildSignedQuery fields, with "a" for the command and a
     * System.currentTimeMillis timestamp. Unlike the query, the hash covers only the timestamp,
     * deviceId, appVer and the key, not the extra values. An extra whose key is already in the
     * map, such as t, replaces that value before k is added.
     */
    public static HashMap buildParamMap(ArrayList extra, String apiCommand) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        final String apiKey = "API_SECRET_PLACEHOLDER";
        String deviceId = DeviceInfo.getHardwareId();
        String appVer = String.valueOf(4159);
        String lang = Utils.getLanguage();
        StringBuilder hashBuilder = new StringBuilder(timestamp).append(deviceId).append(appVer);
        HashMap retMap = new HashMap();
        retMap.put("a", apiCommand);
        retMap.put("my_package", CyviFenApplication.getMyPackageName());
        retMap.put("dist", "canopy");
        retMap.put("lang", lang);
        retMap.put("t", timestamp);
        retMap.put("av", appVer);
        retMap.put("h", deviceId);
        if (extra != null) {
            for (KeyValue kv : (ArrayList<KeyValue>) extra) {
                retMap.put(kv.getKey(), kv.getValue());
            }
        }
        String hash = Utils.md5String(hashBuilder.append(apiKey).toString());
        retMap.put("k", hash);
        return retMap;
    }

    private static String buildCommandUrl(String apiAction, String subCommand, String... params) {
        return buildMobileUrl(ServerUrlSet.commandBaseUrl, apiAction, subCommand, params);
    }

    /**
     * Builds base + "/mobile.php?a=" + action, adds "/" + subCommand when it is non-empty, then
     * appends key/value pairs from params. An odd-length params array is skipped entirely.
     * Example: action x, subCommand y and params k1, v give base/mobile.php?a=x/y&k1=v.
     */
    private static String buildMobileUrl(String serverDomain, String apiAction, String subCommand, String... params) {
        StringBuilder sb = new StringBuilder(serverDomain + "/mobile.php?a=" + apiAction);
        if (!TextUtils.isEmpty(subCommand)) {
            sb.append("/");
            sb.append(subCommand);
        }
        if (params != null && params.length > 0 && params.length % 2 == 0) {
            for (int i = 0; i < params.length; i += 2) {
                sb.append(buildQueryParam(params[i], params[i+1]));
            }
        }
        return sb.toString();
    }

    public static String buildServiceUrl(String apiAction, String subCommand, String... params) {
        return buildMobileUrl(ServerUrlSet.serviceBaseUrl, apiAction, subCommand, params);
    }

    public static String buildSecondaryUrl(String apiAction, String subCommand, String... params) {
        return buildMobileUrl(ServerUrlSet.secondaryBaseUrl, apiAction, subCommand, params);
    }

    private static String buildClientApiUrl(String subCommand, String... params) {
        return buildMobileUrl(ServerUrlSet.clientApiBaseUrl, "client_api", subCommand, params);
    }

    /**
     * Returns null without any network call when shouldSkipRequests is true. The body is sent with
     * a fixed length taken from getBytes() in the default charset, the same bytes that are
     * written, as form data or JSON. Any failure returns the empty stream, and the finally block
     * disconnects.
     */
    public ByteArrayOutputStream postData(URL url, String postData, boolean postAsUrlEncoded) {
        if (CyviFenRequests.shouldSkipRequests() )
            return null;

        UrlUtils conn = null;
        ByteArrayOutputStream result = new ByteArrayOutputStream(0);
        try {
            conn = new UrlUtils(url, true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            if (postAsUrlEncoded) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else {
                conn.setRequestProperty("Content-Type", "application/json");
            }
            conn.setFixedLengthStreamingMode(postData.getBytes().length);
            OutputStream os = conn.getOutputStream();
            os.write(postData.getBytes());
            result = readStream(conn.getInputStream());
            return result;
        } catch (Throwable f) {
            return result;
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable f) {
                    LogWorker.debug("ConnectServer", "On 'Connect' " + f);
                }
            }
        }
    }

    /**
     * GETs the URL and returns the body. With checkers true, a status of 400 or above gives null;
     * with false, the content is read whatever the status. An Exception gives null, other
     * Throwables are rethrown, and the connection is disconnected on each path.
     */
    public ByteArrayOutputStream readGetResponse(URL url, boolean checkers) {
        InputStream response;
        UrlUtils conn = null;
        ByteArrayOutputStream result = new ByteArrayOutputStream(0);
        try {
            conn = new UrlUtils(url, true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();
            if (!checkers || conn.getResponseCode() < 400) {
                response = (InputStream) conn.getContent();
                result = readStream(response);
            } else {
                // an error status counts as no response
                result = null;
            }
        } catch (Exception e2) {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e3) {
                }
            }
            return null;
        } catch (Throwable th) {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e5) {
                }
            }
            throw th;
        }
        try {
            conn.disconnect();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the body as text, or null when it is empty or the GET failed. A null from
     * readGetResponse makes toString throw inside the try, and the catch turns that into null.
     */
    public String readText(URL url) {
        String message = null;
        try {
            String output = readGetResponse(url, true).toString();
            if (output.length() != 0) {
                message = output;
            }
        } catch (Exception e) {
        }
        return message;
    }

    /**
     * Three results: FALSE when an SSLException occurs, null for any other failure or null
     * content, and TRUE when content was obtained. timeout is set only by SSLException; connect
     * and read timeouts fall into the Throwable branch.
     */
    public Boolean probeUrl(URL urlToCheck) {
        UrlUtils conn = null;
        boolean timeout = false;
        boolean otherError = false;
        Object response = null;
        try {
            conn = new UrlUtils(urlToCheck, true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            response = conn.getContent();
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        } catch (SSLException e2) {
            timeout = true;
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e3) {
                }
            }
        } catch (Throwable th) {
            otherError = true;
            timeout = false;
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e5) {
                }
            }
        }
        if (timeout) {
            return Boolean.FALSE;
        }
        if (response == null || otherError) {
            return null;
        }
        return Boolean.TRUE;
    }

    /**
     * Repeats the request up to 3 times until the decoded length of data equals the size field.
     * retries holds the decoded length, not a count of tries. Example: size "10" with 10 decoded
     * bytes stops after one call, while a mismatch on all three tries returns null. A null reply,
     * an empty size or bad Base64 throws, and the catch returns null.
     */
    public byte[] fetchFileBytes(ApiRequest apiRequest) {
        JSONObject jsonResp;
        int dataSize = -1;
        byte[] data = null;
        int retries = 0;
        try {
            int runCount = 0;
            // retries 0 and dataSize -1 differ at the start, so the first request always runs.
            while (runCount < 3 && retries != dataSize) {
                jsonResp = requestJson(apiRequest, null, null);
                dataSize = Integer.valueOf(jsonResp.optString("size"));
                data = Base64.decode(jsonResp.optString("data"), 0);
                runCount++;
                retries = data.length;
            }
            return retries == dataSize ? data : null;
        } catch (Throwable e2) {
            return null;
        }
    }


    /**
     * On failure it schedules a single retry on a new Timer, which decrements the retries and
     * calls this method again. It returns "" at once, and the retried result is not passed back.
     * Example: getRetryDelayMinutes 2 gives 2 * 60 * 1000 = 120000 ms. Success returns the data
     * field.
     */
    public synchronized String fetchWithRetry(final ApiRequest apiRequest) {
        final JSONObject resp = requestJson(apiRequest, null, null);
        if (resp == null) {
            if (apiRequest.getRetriesLeft() > 0) {
                long delay = (long) ((apiRequest.getRetryDelayMinutes() * 60) * 1000);
                try {
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            apiRequest.decrementRetries();
                            fetchWithRetry(apiRequest);
                        }
                    }, delay);
                } catch (Exception e) {
                }
            }
            return "";
        }
        return resp.optString("data");
    }


    /**
     * A non-empty postBody selects a JSON POST; otherwise it does a GET without status checking. A
     * reply is accepted only when status equals the string "1". Other statuses are logged with the
     * error field and give null, as do a null postBody, a null response, parse errors and network
     * failures, all caught below.
     */
    public JSONObject requestJson(ApiRequest apiRequest, ArrayList params, ArrayList extraParams) {
        try {
            URL url = new URL(buildUrl(apiRequest, params, extraParams));
            ByteArrayOutputStream response = apiRequest.postBody.length() > 0 ? postData(url, apiRequest.postBody, false) : readGetResponse(url, false);

            String responseString = response.toString();
            JSONObject jsonResp = new JSONObject(responseString);
            if (jsonResp.getString("status").equals("1")) {
                return jsonResp;
            }
            LogWorker.logNormal("ConnectServer", "got status failed from server. error:'" + jsonResp.optString("error") + "'");
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

}
