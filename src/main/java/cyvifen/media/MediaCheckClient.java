/*
 * Uploads images for a server-side check and declares the server endpoints that both image and
 * movie checks use. sendImageToServer first asks the process-wide RequestCounter, which caps
 * uploads per 1-second and per 10-second window from app settings. It then picks a base URL,
 * optionally appends the port configured for the client_api command, and enqueues a multipart
 * Retrofit call whose result reaches the caller's callback. Movie checks go through
 * checkMediaAsync, which hands a MovieCheckTask to the shared executor; that task uses the static
 * requestLimiter to avoid asking twice for the same movie and scores.
 */
package cyvifen.media;

import android.os.SystemClock;

import app.imagefilter.ImagesTools;
import app.log2.LogWorker;
import app.movie.Movie;
import app.server.ServerApi;
import app.server.UrlUtils;
import app.settings.AppSettings;

import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.netsvpn.CommandQueue;
import com.cyvifen.android.utils.AppExecutors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;

public abstract class MediaCheckClient {
    /**
     * Shared by every MovieCheckTask, which reads, marks and removes entries, so keys must always
     * be built with RequestLimiter.key.
     */
    static final RequestLimiter requestLimiter = new RequestLimiter();


    /**
     * Returns true only once the call is enqueued. False means nothing was sent: the bytes were
     * null, a rate limit was hit, or something on the way threw, including a non-numeric limit
     * setting read in isLimited. The server's answer arrives only through onResponse, on
     * Retrofit's callback thread. The synchronized modifier makes callers take turns on the class
     * lock while they read and update RequestCounter here.
     */
    public static synchronized boolean sendImageToServer(String urn, final String imagePath, final ArrayList fields, byte[] bytesContent,  // local image to send
                                                         final Callback<ResponseBody> onResponse, boolean useClientApi) {
        if (bytesContent == null) return false;

        try {
            if (RequestCounter.getInstance().isLimited()) {
                return false;
            }

            // The form file name comes from the image path, not from the bytes being sent.
            String fileName = ImagesTools.getMd5Name(imagePath, true);
            // Counted before the URL and body are built, so an attempt that throws further down
            // still uses up quota in both windows.
            RequestCounter.getInstance().recordRequest();

            // Only the release_img_ask command goes to the release server; every other urn uses
            // the default server.
            String baseUrl = (urn.equals("release_img_ask") ? CommandQueue.ServerUrlSet.releaseUrl : CommandQueue.ServerUrlSet.defaultUrl);
            String finalUrl = (useClientApi ? UrlUtils.appendPort(baseUrl, "client_api", urn) : baseUrl);
            Retrofit retrofit = new Retrofit.Builder().baseUrl(finalUrl).addConverterFactory(GsonConverterFactory.create()).build();
            // The command path client_api/<urn> is added to the query parameters along with the
            // fields the caller listed.
            HashMap<String, String> params = ServerApi.buildParamMap(fields, "client_api/" + urn);
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("image_to_check", fileName,
                    RequestBody.create(MediaType.parse("multipart/form-data"), bytesContent));

            LogWorker.logNormal("MyRetrofit", "on MyRetrofit, sendImgToServer " + " " + fileName + ", fields=" + fields);

            MediaApi retrofitApi = retrofit.create(MediaApi.class);
            // Without a port configured for the client_api command the URLs are equal and the mobile
            // endpoint is used; with one, the nodejs endpoint on that port.
            Call<ResponseBody> call = baseUrl.equals(finalUrl)
                    ? retrofitApi.uploadToMobile(filePart, params)
                    : retrofitApi.uploadToNodejs(filePart, params);

            // Stamped just before enqueueing, so the time excludes the request-building work
            // above.
            if (MediaGate.enabled && onResponse instanceof ImagesTools.UploadCallback)
                ((ImagesTools.UploadCallback) onResponse).serverSendTime = SystemClock.elapsedRealtime();

            call.enqueue(onResponse);
            return true;
        } catch (Throwable e) {
            LogWorker.logNormal("MyRetrofit", "on MyRetrofit " + "sendImgToServer" + ": got error " + e);
        }
        return false;
    }

    /**
     * Check a movie result by frame scores.
     */
    public static void checkMediaAsync(Movie movie, String frameScores) {
        MovieCheckTask task = new MovieCheckTask(movie, frameScores);
        // Returns at once. The duplicate check, the network call and the decision callback all
        // happen later on the executor thread and Retrofit's callback.
        AppExecutors.getExecutor().execute(task);
    }

    /**
     * Maps a movie/scores key to an expiry time in ReliableTime milliseconds. An entry whose
     * expiry has passed no longer counts as a recent request.
     */
    public static class RequestLimiter extends HashMap<String, Long> {

        /**
         * A null frameScores gives the bare movie hash key, so a hash-only request and a scores
         * request for the same movie never share a key.
         */
        static String key(Movie movie, String frameScores) {
            // Check if respective decision is already requested (and active). Prevent repetitive calls with the same response
            return movie.getHashKey() + ((frameScores == null) ? "" : frameScores.hashCode());
        }

        /**
         * Purges expired entries on every call, then reports whether this movie and scores still
         * have a live entry. Example: marked at T, the expiry is T+3000; a check at T+2000 keeps
         * it and returns true, while a check at T+3500 removes it and returns false.
         */
        boolean isRecentlyRequested(Movie movie, String frameScores) {
            long minValue = ReliableTime.getReliableTime();

            // GC long-elapsed entries
            Iterator<Map.Entry<String, Long>> iter = entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Long> entry = iter.next();
                if (entry.getValue() < minValue) iter.remove();
            }

            return containsKey(key(movie, frameScores));
        }

        public Long markRequested(Movie movie, String frameScores) {
            // Past 100 entries the whole map is dropped rather than trimmed, so live entries go
            // too and their movies can be asked about again at once.
            if (size() > 100) clear();
            // Each entry lives 3000 ms. The return value is the previous expiry for that key, or
            // null when there was none.
            return super.put(key(movie, frameScores), ReliableTime.getReliableTime() + 3000);
        }
    }

    /**
     * Uses fixed, aligned windows rather than sliding ones. Requests at 19.9 s and 20.1 s of
     * uptime fall in different 10-second windows, so a burst across a boundary is counted in two
     * fresh windows.
     */
    public static class RequestCounter {

        int tenSecondCount; // Count of requests within the current 10-second window
        int secondCount; // Count of requests within the current second
        long tenSecondWindow = 0; // Index of the current 10-second window
        long secondWindow = 0; // Index of the current 1-second window

        /**
         * getInstance creates this lazily and has no lock of its own.
         */
        private static RequestCounter instance;

        private RequestCounter() {
        }

        public static RequestCounter getInstance() {
            if (instance == null) {
                instance = new RequestCounter();
            }
            return instance;
        }

        void resetTenSecondIfNeeded() {
            // The window index is uptime in ms divided by 10000. A new index means a new window,
            // and the count restarts at zero.
            long currentTime = SystemClock.elapsedRealtime() / 10000;
            if (currentTime != getTenSecondWindow()) {
                setTenSecondWindow(currentTime);
                setTenSecondCount(0);
            }
        }

        void resetSecondIfNeeded() {
            long currentTime = SystemClock.elapsedRealtime() / 1000;
            if (currentTime != this.getSecondWindow()) {
                this.setSecondWindow(currentTime);
                this.setSecondCount(0);
            }
        }

        int getTenSecondCount() {
            return this.tenSecondCount;
        }

        int getSecondCount() {
            return this.secondCount;
        }

        long getTenSecondWindow() {
            return this.tenSecondWindow;
        }

        long getSecondWindow() {
            return this.secondWindow;
        }

        void incrementTenSecond() {
            this.setTenSecondCount(this.getTenSecondCount() + 1);
        }

        void incrementSecond() {
            this.setSecondCount(this.getSecondCount() + 1);
        }

        // Method to check if the request limit is reached
        boolean isLimited() {
            resetSecondIfNeeded(); // Ensure the 1-second window is current
            resetTenSecondIfNeeded(); // Ensure the 10-second window is current

            // Checked before recordRequest and compared with >, so a limit of 2 lets three uploads
            // through in one window and refuses the fourth. A setting that is not an integer
            // throws NumberFormatException here.
            if (getSecondCount() > Integer.parseInt(AppSettings.currentValue(AppSettings.detectUserMoviesMaxUploadPerSecond))) {
                return true;
            }
            if (getTenSecondCount() > Integer.parseInt(AppSettings.currentValue(AppSettings.detectUserMoviesMaxUploadPer10Seconds))) {
                return true;
            }

            return false;
        }

        void setTenSecondCount(int tenSecondCount) {
            this.tenSecondCount = tenSecondCount;
        }

        void setSecondCount(int secondCount) {
            this.secondCount = secondCount;
        }

        void setTenSecondWindow(long tenSecondWindow) {
            this.tenSecondWindow = tenSecondWindow;
        }

        void setSecondWindow(long secondWindow) {
            this.secondWindow = secondWindow;
        }

        // Method to record a request
        void recordRequest() {
            this.incrementSecond();
            this.incrementTenSecond();
        }
    }

    /**
     * The paths start with '/', so Retrofit resolves them from the host root and drops any path in
     * the base URL. The upload methods send a multipart file part; the post methods send only
     * query parameters.
     */
    public interface MediaApi {
        @Multipart
        @POST("/nodejs")
        Call<ResponseBody> uploadToNodejs(@Part MultipartBody.Part file, @QueryMap Map<String, String> params);

        @POST("/mobile.php")
        Call<ResponseBody> postToMobile(@QueryMap  Map<String, String> params);

        @POST("/nodejs")
        Call<ResponseBody> postToNodejs(@QueryMap  Map<String, String> params);

        @Multipart
        @POST("/mobile.php")
        Call<ResponseBody> uploadToMobile(@Part MultipartBody.Part file, @QueryMap  Map<String, String> params);
    }
}
