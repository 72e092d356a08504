/*
 * Asks the server for a block/allow decision on one movie, identified by its hash and optionally
 * by per-frame scores, and feeds the answer back into the movie. run skips movies with no hash and
 * requests that are already live in MediaCheckClient.requestLimiter. Otherwise it marks the
 * request, picks and starts the primary or secondary decision state, builds the query parameters
 * and calls sendMovieCheck. sendMovieCheck enqueues an asynchronous POST; on a network failure it
 * retries against the base URL before reporting ERROR. Parsed responses, failed parses and final
 * failures all end in movie.onDecision.
 */
package cyvifen.media;

import app.log2.LogWorker;
import app.movie.Movie;
import app.server.ServerApi;
import app.server.UrlUtils;

import com.cyvifen.android.netsvpn.CommandQueue;

import java.net.URL;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class MovieCheckTask implements Runnable {
    /**
     * Set once per task; checkMediaAsync builds one task per request.
     */
    final Movie movie;
    final String frameScores;

    MovieCheckTask(Movie movie, String frameScores) {
        this.movie = movie;
        this.frameScores = frameScores;
    }

    @Override
    public void run() {
        try {
            // Get the movie hash and ask the server for its decision
            String hash = movie.getHash();
            if (hash == null) {
                LogWorker.logNormal("MyRetrofit", "on " + "MyRetrofit" + ", run " + " no hash");
                return;
            }
            if (MediaCheckClient.requestLimiter.isRecentlyRequested(movie, frameScores)) {
                LogWorker.logNormal("MyRetrofit", "on " + "MyRetrofit" + ", run " + " too close");
                return;
            }
            Movie.DecisionState decisionState;

            // Frame scores ask for the secondary decision, otherwise the primary one
            MediaCheckClient.requestLimiter.markRequested(movie, frameScores);
            if (frameScores == null)
                decisionState = movie.getPrimaryDecision();
            else {
                decisionState = movie.getSecondaryDecision();
            }
            // start() is called before the request goes out. The same state object later receives
            // onResponse and is passed to movie.onDecision from the callbacks.
            decisionState.start();

            LogWorker.logNormal("MyRetrofit",
                    "on " + "MyRetrofit" + ", " + "askAboutMovieWithHashOrImagesResults" + "  " + movie.describe() +
                            ", " + (frameScores == null ? "" : (", frame_scores(" + movie.getHandledFrames() + ")=" + frameScores)) +
                            ", limit requests size=" + MediaCheckClient.requestLimiter.size());

            // Built with no extra fields; the command path goes in as a parameter, as in the image
            // upload.
            Map<String, String> params = ServerApi.buildParamMap(null, "client_api/check_movie");
            params.put("movie_hash", hash);
            // A hash-only request still sends frames_scores, as an empty string.
            params.put("frames_scores", (frameScores == null ? "" : frameScores));

            // Send the number of frames
            params.put("totalNumOfFrames", "" + movie.getFrameList().size());

            // Returns once the call is enqueued; the answer arrives later on Retrofit's callback
            // thread.
            sendMovieCheck(movie, decisionState, params, true);

        } catch (Throwable e) {
            LogWorker.logNormal("MyRetrofit", "on " + "MyRetrofit" + " " + "askAboutMovieWithHashOrImagesResults" + ": got error " + e);
        } finally {
            // Removes this task's key whenever run exits. That is right after the call is enqueued
            // or after an early return, not when the server answers.
            MediaCheckClient.requestLimiter.remove(MediaCheckClient.RequestLimiter.key(movie, frameScores));
        }
    }

    // Sends the check request; on failure it is sent once more without the client_api path
    final void sendMovieCheck(Movie movie,
                              Movie.DecisionState decisionState,
                              Map<String, String> params, boolean useClientApi) {

        // Prepare the API request
        String baseUrl = CommandQueue.ServerUrlSet.defaultUrl;
        // The first attempt uses the port configured for client_api/check_movie; the retry passes
        // false and posts to the base URL.
        String finalUrl = (useClientApi ? UrlUtils.appendPort(baseUrl, "client_api", "check_movie") : baseUrl);
        // A new Retrofit instance is built for each attempt, so the retry can use a different base
        // URL.
        MediaCheckClient.MediaApi retrofitApi = new Retrofit.Builder().baseUrl(finalUrl)
                .addConverterFactory(GsonConverterFactory.create()).build().create(MediaCheckClient.MediaApi.class);

        // Equal URLs mean no port was appended, either on the retry or when no port is configured,
        // so mobile.php is used; otherwise nodejs on the appended port.
        Call<ResponseBody> c = baseUrl.equals(finalUrl) ? retrofitApi.postToMobile(params) : retrofitApi.postToNodejs(params);

        c.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The URL actually requested decides the branch, not the useClientApi flag.
                URL url = call.request().url().url();

                // Already the fallback URL: report an error instead of retrying
                if (UrlUtils.isDefaultPort(url)) {
                    try {
                        // Errors while reporting are swallowed; if onResponse throws, onDecision
                        // is not reached.
                        decisionState.onResponse(Movie.DecisionState.DecisionResponse.ERROR);
                        movie.onDecision(decisionState);
                    } catch (Throwable ignored) {
                    }
                } else {
                    LogWorker.logImportant("MyRetrofit", "onFailure - " + "askAboutMovieWithHashOrImagesResults"
                            + " image(port:" + url.getPort() + ",url:" + url + ") got error: " + t);
                    // Retries with useClientApi false, reusing the same decision state and
                    // parameters.
                    sendMovieCheck(movie, decisionState, params, false);
                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Holds the last JSON object parsed, so the error log shows how far parsing got.
                JSONObject json = null;
                try {
                    // Retrofit gives a null body() for a non-2xx HTTP status. The resulting
                    // exception is caught below and only logged.
                    JSONObject responseJson = json = new JSONObject(response.body().string());
                    // Example: {"status":1,"data":{"level":2,"to_block":true}} gives BLOCK, while
                    // level -1 gives UNKNOWN whatever to_block says. A missing key throws and is
                    // logged, and the state then gets no response.
                    if (responseJson.getInt("status") == 1) { // success
                        JSONObject decisionJson = json = responseJson.getJSONObject("data");
                        int level = decisionJson.getInt("level");
                        if (level == -1)
                            decisionState.onResponse(Movie.DecisionState.DecisionResponse.UNKNOWN);
                        else
                            decisionState.onResponse(decisionJson.getBoolean("to_block")
                                    ? Movie.DecisionState.DecisionResponse.BLOCK : Movie.DecisionState.DecisionResponse.ALLOW);
                    } else { // failure
                        // A hash-type decision gets UNKNOWN, any other gets ERROR
                        if (decisionState.getType() == Movie.DecisionState.TYPE_HASH)
                            decisionState.onResponse(Movie.DecisionState.DecisionResponse.UNKNOWN);
                        else
                            decisionState.onResponse(Movie.DecisionState.DecisionResponse.ERROR);
                    }
                } catch (Throwable t) {
                    LogWorker.logNormal("MyRetrofit", "on " + "askAboutMovieWithHashOrImagesResults" + " '" + movie.getHash()
                            + "' " + "onResponse" + ": got error " + t + ", json=" + json);
                } finally {
                    // Runs on every response path, including parse errors, so onDecision also
                    // receives states that never got an onResponse.
                    movie.onDecision(decisionState);
                }
            }
        });
    }

}
