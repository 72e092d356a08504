/*
 * Decodes selected frames of a movie's video track with an asynchronous MediaCodec and gets a
 * verdict for each decoded frame, either from the shared on-device classifier or by uploading the
 * compressed bitmap to the server. startDecoding runs one task on the shared executor. That task
 * opens an extractor and picks the first video track, then starts the codec and waits in a sleep
 * loop. The input callback seeks to each frame the movie's FrameList wants kept and records its
 * timestamp in frameStamps. The output callback maps decoded buffers back to frames through that
 * map and analyses each one on the executor. When the wait ends, finish releases the codec and
 * decideEndOfDecoding lets the movie retry or schedule a review.
 */
package app.media;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.onDeviceFiltration.imageClassifier.ImageClassifier;
import com.cyvifen.android.utils.AppExecutors;
import com.cyvifen.android.utils.Utils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import app.imagefilter.PictureProcessor;
import app.log2.LogWorker;
import app.movie.FrameVerdict;
import app.movie.Movie;
import app.movie.Movie.Frame;
import app.movie.Movie.FrameList;
import app.screenfilter.ClassifierInit;
import app.server.UrlUtils;
import app.source.MediaSource;
import cyvifen.media.MediaCheckClient;


import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;


/**
 * Holds the state for one decoding run of one movie; the finished and decoding flags and the
 * deadline are read and written by the decode task, the codec callbacks and executor tasks without
 * locking.
 */
public class VideoFrameChecker {
    /**
     * Elapsed-realtime milliseconds, reset when decoding starts and again each time an output
     * frame yields a usable bitmap.
     */
    private long startTime = 0;
    private boolean finished = false;
    private MediaCodec codec = null;
    private long lastActivity;
    public Movie movie;
    /**
     * Thread captured in the constructor, that is the caller's thread and not the executor thread
     * that runs the decode task; stopDecoding interrupts it.
     */
    private Thread thread;
    /**
     * Absolute elapsed-realtime time in milliseconds; the decode task stops waiting once the clock
     * passes it, so a run ends about three seconds after the last queued frame.
     */
    private long deadline = 0;
    /**
     * Only assigned, from the codec, when its output format changes.
     */
    private MediaFormat outputFormat = null;
    /**
     * Maps the presentation time in microseconds given to each queued input buffer to its Frame.
     * The output side looks frames up by the decoded buffer's presentationTimeUs, so a lookup only
     * succeeds when the codec reports the same time that was queued.
     */
    private final HashMap frameStamps = new HashMap();
    /**
     * True while a decode task is in progress; setDecoding also keeps activeCount in step with it.
     */
    private boolean decoding = false;
    /**
     * Shared by every checker and created lazily by initClassifier on first use.
     */
    public static ImageClassifier imageClassifier;
    /**
     * Extra key/value pairs sent with every frame upload, filled once by the static block below
     * with is_video set to 1.
     */
    private static final ArrayList extras = new ArrayList();
    static {
        Utils.KeyValue kv = new Utils.KeyValue("is_video", "1");
        extras.add(kv);
    }

    /**
     * Number of checkers currently decoding, changed only through setDecoding.
     */
    private static int activeCount = 0;

    /**
     * The constructor records the calling thread for stopDecoding and keeps the movie to check.
     */
    public VideoFrameChecker(Movie movie){
        this.setThread(Thread.currentThread());
        this.setMovie(movie);
    }

    private void setCodec(MediaCodec codec){
        this.codec = codec;
    }

    /**
     * Each true call increments activeCount and each false call decrements it, so calls must come
     * in pairs for the count to stay right.
     */
    private void setDecoding(boolean decoding){
        this.decoding = decoding;
        if (decoding){
            incrementActiveCount();
        }else{
            decrementActiveCount();
        }
    }

    private void updateStartTime(){
        this.startTime = SystemClock.elapsedRealtime();
    }

    private void setMovie(Movie movie){
        this.movie = movie;
    }

    private void setThread(Thread thread){
        this.thread = thread;
    }

    private void updateLastActivity(){
        this.lastActivity = SystemClock.elapsedRealtime();
    }

    /**
     * Creates the shared classifier on first use with the "videos" name and the model and labels
     * paths from ClassifierInit. Its detection hook does nothing and its block check always
     * answers false, because the verdict is taken from classify results in the output task. When
     * the classifier already exists, its imgThreshold field is reassigned from
     * ClassifierInit.modelPath instead.
     */
    private void initClassifier() throws Exception {
        if (imageClassifier == null) {
            imageClassifier = new ImageClassifier("videos",
                                                  ClassifierInit.modelPath,
                                                  null,
                                                  ClassifierInit.labelsPath) {
                @Override
                public void onDetected(ImgAns result) {
                }

                @Override
                public boolean checkBlock(ImgAns result) {
                    return false;
                }
            };
        }else {
//                update path
            imageClassifier.imgThreshold = ClassifierInit.modelPath;
        }
    }

    private void setFinished(boolean finished){
        this.finished = finished;
    }

    /**
     * Stops and then releases the codec, swallowing errors from each step separately so a failed
     * stop still allows release; the finally block clears the field even if that fails.
     */
    private void releaseCodec(){
        try {
            if (this.getCodec() != null) {
                try {
                    this.getCodec().stop();
                } catch (Throwable ignored) {}
                try {
                    this.getCodec().release();
                } catch (Throwable ignored) {}
            }
        } finally {
            this.setCodec(null);
        }
    }

    /**
     * Releases the codec, then interrupts the thread that constructed this checker.
     */
    private void stopDecoding(){
        this.releaseCodec();
        this.getThread().interrupt();
    }

    /**
     * Waits up to 60 seconds for the movie file to become openable, trying a new MediaExtractor
     * only when the reported size differs from the size at the previous attempt. Example: the size
     * starts at 0, so an empty file causes no attempt; at 1000 bytes one attempt is made, and if
     * it fails no new attempt happens until the size changes again, say to 2000. It returns the
     * extractor once it reports at least one track, or null on timeout.
     */
    private MediaExtractor openExtractor() {

        long timeout = 60_000;
        long startTime = SystemClock.elapsedRealtime();
        Long size = 0L;
        MediaExtractor extractor = null;
        while (SystemClock.elapsedRealtime() - startTime < timeout) {
            Long tmpSize = this.getMovieSize();
            // A null size, meaning no stream source and no file, passes this check on every pass,
            // so attempts repeat about every 500 ms. An unchanged size skips the block, and the
            // loop re-reads it without sleeping.
            if (tmpSize == null || ! tmpSize.equals(size)){
                try {
                    extractor = new MediaExtractor();
                    FileInputStream fis = new FileInputStream(this.getMovie().getFile());
                    FileDescriptor fd = fis.getFD();
                    extractor.setDataSource(fd);
                    int tracks = extractor.getTrackCount();
                    // The finally block also runs before this return, so a successful open waits
                    // about one second in total before handing the extractor back.
                    if (tracks > 0){
                        SystemClock.sleep(500);
                        return extractor;
                    }
                } catch (Throwable t) {
                    // An extractor that fails to open is released and dropped so the next attempt
                    // starts with a fresh one.
                    if (extractor != null) {
                        extractor.release();
                    }
                    extractor = null;
                }finally {
                    SystemClock.sleep(500);
                }
                // Remembers the size that was just tried, so the same length is not tried twice in
                // a row.
                size = tmpSize;
            }
        }
        return null;
    }

    private static void decrementActiveCount() {
        activeCount--;
    }

    /**
     * Runs after the codec is stopped, unless the movie already has a final decision. After
     * walkOverFrames, the movie is told to retry only if it needs a rehash, its frame list has not
     * reached the end, and it has retried at most 1000 times; otherwise a review is scheduled.
     * Errors are logged and not rethrown.
     */
    private void decideEndOfDecoding(){
        try {
            Movie movie = this.getMovie();
            if (movie.isDecided())
                return;
            movie.walkOverFrames();
            if (movie.needsRehash() && !movie.getFrameList().hasReachedEnd() && movie.getRetries() <= 1000) {
                movie.onRetry();
            }else {
                movie.scheduleReview();
            }
        }catch(Throwable t) {
            LogWorker.debug("myCodec", "on myCodec decideWhatToAtTheEndOfDecoding: got error "+ t);
        }
    }

    private MediaCodec getCodec(){
        return this.codec;
    }

    /**
     * A movie with a source takes its size from the stream's length, which assumes the source is a
     * MediaSource.StreamSource. Otherwise the file's length is used if the file exists, and null
     * is returned if it does not.
     */
    private Long getMovieSize() {
        Long size = null;
        Object s = this.getMovie().getSource();
        if (s != null) {
            MediaSource.StreamSource stream = (MediaSource.StreamSource) s;
            size = stream.getLength();
        } else if (this.getMovie().getFile().exists()) {
            size = this.getMovie().getFile().length();
        }
        return size;
    }

    private Movie getMovie(){
        return this.movie;
    }

    private Thread getThread(){
        return this.thread;
    }

    private long getDeadline() {
        return this.deadline;
    }

    private static void incrementActiveCount() {
        activeCount++;
    }

    /**
     * Idempotent: only the first call marks the checker finished and stops decoding; later calls,
     * including the one in the decode task's finally block, do nothing.
     */
    public void finish(String desc){
        try {
            if (! this.isFinished()) {
                this.setFinished(true);
                this.stopDecoding();
            }
        }catch(Throwable t) {
            LogWorker.debug("myCodec", "on myCodec setFinish: got error "+ t);
        }
    }

    /**
     * Sets an absolute deadline rather than adding to the current one. Example: extendDeadline(3)
     * at elapsedRealtime 10000 ms sets it to 13000 ms, whatever it was before.
     */
    public void extendDeadline(long extendSec) {
        deadline = SystemClock.elapsedRealtime()+(extendSec*1000);
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isDecoding() {
        return this.decoding;
    }

    /**
     * Queues the whole decode run on the shared executor and returns at once; the run ends when
     * its wait loop exits, after which the finally block finishes, decides and clears the decoding
     * flag in that order.
     */
    public void startDecoding(){
        Runnable decodeTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Returning here still runs the outer finally block, so finish,
                    // decideEndOfDecoding and setDecoding(false) also run for this rejected call.
                    if (isDecoding())
                        return;
                    setDecoding(true);
                    setFinished(false);
                    // This may block for up to 60 seconds; a null result ends the run through the
                    // finally blocks with no codec created.
                    MediaExtractor extractor = openExtractor();
                    if (extractor == null)
                        return;
                    try {
                        updateStartTime();
                        updateLastActivity();
                        // Gives the codec three seconds to queue its first frame before the wait
                        // loop below gives up.
                        extendDeadline(3);
                        String mime="";
                        MediaFormat format = null;
                        boolean trackFound = false;
                        long durationUs = 0;
                        Movie movie = getMovie();
                        movie.incrementBlockCount();
                        int trackCount = extractor.getTrackCount();

                        // Only the first track whose MIME type starts with video/ is selected;
                        // format and mime keep that track's values for the codec configuration
                        // below.
                        for (int i = 0; i < trackCount; i++) {
                            format = extractor.getTrackFormat(i);
                            mime = format.getString(MediaFormat.KEY_MIME);
                            if (mime.startsWith("video/")) {
                                trackFound = true;
                                // Reading the duration throws if the format lacks it; the outer
                                // catch then finishes the run.
                                durationUs = format.getLong(MediaFormat.KEY_DURATION); // us
                                extractor.selectTrack(i);
                                break;
                            }
                        }
                        if (trackFound && durationUs != 0 && !Utils.isNullOrEmpty(mime)) {
                            // A sample interval of -1 makes the frame list rebuild itself from the
                            // track duration before frames are chosen.
                            if (movie.getSampleSeconds() == -1)
                                movie.getFrameList().rebuild(durationUs);

                            // The decoder is chosen by name from the regular codec list for the
                            // selected track's format.
                            String codecName = (new MediaCodecList(MediaCodecList.REGULAR_CODECS)).findDecoderForFormat(format);
                            LogWorker.debug("myCodec","on myCodec, run codec="+codecName+", du seconds="+movie.getSampleSeconds() +", f="+ movie.getFileName() + ", runs=" + movie.getBlockCount() +", size="+movie.getFile().length()+", tracks="+trackCount);

                            setCodec(MediaCodec.createByCodecName(codecName));

                            getCodec().setCallback(
                            new MediaCodec.Callback(){
                                @Override
                                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                                    finish("on myCodec, onError  "+ e);
                                }
                                @Override
                                synchronized public void onInputBufferAvailable(MediaCodec codec, int index) {
                                    if (movie.isDecided()){
                                        finish("got final decision");
                                        return;
                                    }
                                    FrameList frameList = movie.getFrameList();
                                    try {
                                        while(true && ! movie.isDecided()) {
                                            // Returning here leaves the input buffer unqueued, so
                                            // the codec is given no more input once the extractor
                                            // has no sample.
                                            if (index < 0 || extractor.getSampleTime() == -1)
                                                return;
                                            Frame frame = frameList.currentFrame();
                                            // Running out of frames resets the list index for a
                                            // later pass and queues an empty buffer with the
                                            // end-of-stream flag so the codec stops asking for
                                            // input.
                                            if (frame == null) {
                                                frameList.resetIndex();
                                                codec.queueInputBuffer(index, 0, 0, 0, 4); //done decoding
                                                LogWorker.debug("myCodec", "on myCodec, onInputBufferAvailable  end of frames to check");
                                                return;
                                            } else if (frame.shouldKeep(movie)) {
                                                // startIndex holds the index of the last queued
                                                // frame, so an index below it means the list is
                                                // being walked again from an earlier point, and the
                                                // hit is counted as heavy.
                                                if (frameList.getStartIndex() > frameList.getIndex()) {
                                                    frame.addHeavyHit();
                                                } else {
                                                    frame.incrementHits();
                                                }
                                                long timeStamp = frame.getTimeUs();
                                                // Seeking to the next sync frame means the sample
                                                // read may come from later than the frame's own
                                                // time, yet it is queued under the frame's timestamp
                                                // so the output lookup finds the frame.
                                                extractor.seekTo(timeStamp, MediaExtractor.SEEK_TO_NEXT_SYNC);
                                                ByteBuffer inputBuffer = codec.getInputBuffer(index);
                                                int length = extractor.readSampleData(inputBuffer, 0);
                                                if (length == -1) {
                                                    LogWorker.debug("myCodec", "on myCodec, onInputBufferAvailable  got length -1 on ts="+timeStamp);
                                                    return;
                                                }
                                                codec.queueInputBuffer(index, 0, length, timeStamp, 0);

                                                frame.analyze(movie);

                                                // Registered after queueing, so an output callback
                                                // could arrive before this entry exists and then log
                                                // that the timestamp cannot be found.
                                                frameStamps.put(timeStamp, frame);
                                                // Each queued frame pushes the deadline three
                                                // seconds past now, which keeps the wait loop alive
                                                // while frames are still flowing.
                                                extendDeadline(3);

                                                // Records this frame as the last queued before
                                                // moving past it, which drives the heavy-hit check
                                                // on a later pass.
                                                frameList.setStartIndex(frameList.getIndex());
                                                frameList.incrementIndex();
                                                break;
                                            }else{
                                                frameList.incrementIndex();
                                                LogWorker.debug("myCodec", "on myCodec, onInputBufferAvailable  no need to parse this frame");
                                            }
                                        }
                                    } catch (Throwable t) {
                                        LogWorker.debug("myCodec", "on myCodec, onInputBufferAvailable  " + t);
                                    }
                                }

                                @Override
                                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                                    try {
                                        if (movie.isDecided())
                                            return;
                                        // Async callbacks normally deliver a valid index; the
                                        // format-changed and other branches only log.
                                        if (index >= 0) {
                                            Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    MediaCodec.BufferInfo bufInfo = info;
                                                    Frame frame = null;
                                                    try {
                                                        // A buffer whose timestamp was never registered is
                                                        // not analysed; the finally block still releases it.
                                                        frame = (Frame) frameStamps.get(bufInfo.presentationTimeUs);
                                                        if (frame == null) {
                                                            LogWorker.debug("myCodec", "on myCodec, run  cannot find FrameTimeStamp "+bufInfo.presentationTimeUs);
                                                            return;
                                                        }
                                                        Image frameImage = codec.getOutputImage(index);
                                                        Bitmap bitmap = ImageUtil.decodeBitmap(ImageUtil.imageToBytes(frameImage));
                                                        // An unreadable image marks the frame's result not
                                                        // final so it is not counted as checked.
                                                        if (bitmap == null || bitmap.getWidth() <= 0) {
                                                            frame.getResult().setFinal(false);
                                                            LogWorker.debug("myCodec", "on myCodec, run  cannot parse this image");
                                                            return;
                                                        }
                                                        updateStartTime();
                                                        getMovie().markFirstSeen();

                                                        FrameVerdict result = frame.getResult();
                                                        result.setFinal(true);

                                                        // Handles the server's verdict for this frame. A
                                                        // missing body or a parse error marks the result
                                                        // undecided. A status other than 1 returns without
                                                        // touching it. Otherwise to_block, level and
                                                        // threshold are stored and the result is marked
                                                        // decided. A level of 1 makes the movie apply the
                                                        // appropriate flag, and once enough frames are in,
                                                        // the frame paths are joined.
                                                        Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                                                            @Override
                                                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                                JSONObject body = null;
                                                                try {
                                                                    ResponseBody wrapper = response.body();
                                                                    if (wrapper == null) {
                                                                        LogWorker.debug("myCodec", "on MyRetrofit onResponse: body is null");
                                                                        result.setDecided(false);
                                                                        return;
                                                                    }
                                                                    body = new JSONObject(wrapper.string());
                                                                    if (body.getInt("status") != 1){
                                                                        return;
                                                                    }
                                                                    body = body.getJSONObject("data");
                                                                    boolean toBlock = body.getBoolean("to_block");
                                                                    int level = body.getInt("level");
                                                                    int threshold = body.getInt("threshold");
                                                                    LogWorker.debug("myCodec","on movie, onResponse:  img=" + result.getName() + ", response="+body);
                                                                    result.setToBlock(toBlock?1:0);
                                                                    result.setLevel(level);
                                                                    result.setThreshold(threshold);
                                                                    result.setDecided(true);
                                                                    Movie movie = getMovie();
                                                                    if (result.getLevel() == 1) {
                                                                        movie.applyAppropriate(true);
                                                                    }
                                                                    if (movie.hasEnoughFrames()) {
                                                                        movie.joinFramePaths();
                                                                    }
                                                                } catch (Throwable t) {
                                                                    LogWorker.debug("myCodec", "on MyRetrofit onResponse: got error " + t +", "+body);
                                                                    result.setDecided(false);
                                                                }
                                                            }
                                                            @Override
                                                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                                // Only the default-port URL stops further attempts;
                                                                // the other branch re-sends with this callback. Both
                                                                // branches end by logging and leaving the result
                                                                // undecided until a later response sets it.
                                                                URL url = call.request().url().url();
                                                                // For a URL on the default port (the fallback), the result is only
                                                                // marked undecided. For other URLs the image is sent
                                                                // again with this same callback object, so a
                                                                // repeated failure comes back here.
                                                                if (UrlUtils.isDefaultPort(url)) {
                                                                    LogWorker.debug("myCodec", "on MyRetrofit, onFailure  for picture=" + result.getName());
                                                                    result.setDecided(false);
                                                                } else {
                                                                    LogWorker.logNormal("myCodec", "onFailure - Upload image(port:" + call.request().url().port() + ",url:" + url + ") got error: " + t);
                                                                    MediaCheckClient.sendImageToServer("check_img",result.getMovie().getPath(), extras, PictureProcessor.compressBitmap(bitmap), this, false);
                                                                }
                                                                LogWorker.debug("myCodec", "on MyRetrofit, onFailure  for picture=" + result.getName());
                                                                result.setDecided(false);
                                                            }
                                                        };

                                                        // Another frame may have settled the movie while
                                                        // this bitmap was being built, so the upload is
                                                        // skipped then.
                                                        if (movie.isDecided()) {
                                                            return;
                                                        }
                                                        // Processing goes on only when
                                                        // ConnectionManager.isConnectedNow() returns true.
                                                        // The same check guards codec start and the final
                                                        // send.
                                                        if (!ConnectionManager.isConnectedNow()) {
                                                            return;
                                                        }
                                                        result.startCheck();
                                                        /*
                                                        * try to block using model
                                                        * if model has some trouble, log.debug in catch, disable model
                                                        * block frame and send frame to server if online
                                                        *
                                                        */
                                                        if (ClassifierInit.isEnabled()){
                                                            // On a classifier verdict of nothing detected, the
                                                            // frame is settled locally with no block and the
                                                            // level mapped from the score, without contacting
                                                            // the server. A blocking label makes the movie apply
                                                            // the appropriate flag and returns, falling through
                                                            // to the server only if that throws. Any other
                                                            // detection is sent to the server. When the
                                                            // classifier is not ready, nothing is sent and the
                                                            // frame is left as it is.
                                                            try {
                                                                initClassifier();
                                                                if (imageClassifier.isReady()) {
                                                                    ImageClassifier.ImgAns classification = imageClassifier.classify(bitmap, -1);
                                                                    if (!classification.detected) {
//                                                          here we decide immediately on the filter verdict DONT go the server
                                                                        result.setToBlock(0);
                                                                        result.setLevel((Integer) ClassifierInit.classLevels.get(classification.imageScore));
                                                                        result.setDecided(true);
                                                                        if (getMovie().hasEnoughFrames()) {
                                                                            getMovie().joinFramePaths();
                                                                        }
                                                                        return;
                                                                    } else if (ClassifierInit.isBlockingLabel(classification.imageScore)){
                                                                        LogWorker.debug("myCodec","in run - model block image from the video");
                                                                        try {
                                                                            getMovie().applyAppropriate(true);
                                                                            if (getMovie().hasEnoughFrames()) {
                                                                                getMovie().joinFramePaths();
                                                                            }
                                                                            return;
                                                                        } catch (Exception e) {
                                                                            LogWorker.debug("myCodec","in run - block image by model get error: " + getMovie().getFileName() + ". go to server): "+e);
                                                                        }
                                                                    }
                                                                    LogWorker.debug("myCodec","in run - model block image from the video, but server is final filter");
                                                                    MediaCheckClient.sendImageToServer("check_img",result.getMovie().getPath(), extras, PictureProcessor.compressBitmap(bitmap), callback, true);
                                                                }
                                                                return;
                                                            }catch (Throwable t){
                                                                LogWorker.debug("myCodec", "run: error: " + Log.getStackTraceString(t));
                                                                // Any classifier failure disables classification for
                                                                // all later frames and movies, then the frame is
                                                                // uploaded without re-checking the connection.
                                                                if (imageClassifier != null) {
                                                                    LogWorker.debug("myCodec", "run: error: - analyze image by model get error (go to server): " + t);
//                                                                    disable classifier
                                                                    ClassifierInit.disable();
                                                                }else{
                                                                    LogWorker.debug("myCodec", "run: error: -get ImageClassifier instance get error: " + t);
                                                                }
                                                                MediaCheckClient.sendImageToServer("check_img",result.getMovie().getPath(), extras, PictureProcessor.compressBitmap(bitmap), callback, true);
                                                                return;
                                                            }
                                                        }
                                                        // Reached only when the classifier is disabled; the
                                                        // upload happens only while connected.
                                                        if (ConnectionManager.isConnectedNow())
                                                            MediaCheckClient.sendImageToServer("check_img",result.getMovie().getPath(), extras, PictureProcessor.compressBitmap(bitmap), callback, true);
                                                    } catch (Throwable t) {
                                                        LogWorker.debug("myCodec", "on myCodec run: got error 1 " + t+getMovie().describe());
                                                        // A failure after the frame was found marks its
                                                        // result not final, as for an unreadable image.
                                                        if (frame != null && frame.getResult() != null) {
                                                            frame.getResult().setFinal(false);
                                                        }
                                                    }finally {
                                                        try {
                                                            // Each output buffer must go back to the codec or it
                                                            // runs out of buffers; false means nothing is
                                                            // rendered.
                                                            codec.releaseOutputBuffer(index, false);
                                                        } catch (Throwable ignored) {}
                                                    }
                                                }
                                            };
                                            // All per-frame analysis runs on the shared executor,
                                            // so several frames of one movie can be analysed at
                                            // once.
                                            AppExecutors.getExecutor().execute(runnable);
                                        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                            LogWorker.debug("myCodec", "on myCodec, onOutputBufferAvailable  INFO_OUTPUT_FORMAT_CHANGED");
                                        } else {
                                            LogWorker.debug("myCodec", "on myCodec, onOutputBufferAvailable else ");
                                        }
                                    } catch (Throwable t) {
                                        LogWorker.debug("myCodec", "on myCodec onOutputBufferAvailable: got error "+ t);
                                    }
                                }

                                @Override
                                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                                    outputFormat = codec.getOutputFormat();
                                }
                            });

                            // The codec is configured and started only if the run was not finished
                            // meanwhile and the device is online; otherwise the run ends at once
                            // with no frames decoded.
                            if (!isFinished() && ConnectionManager.isConnectedNow()) {
                                getCodec().configure(format, null, null, 0);
                                getCodec().start();

                                // Polls once a second until the checker is finished, the extractor
                                // has no more samples, or the deadline passes. Example: with
                                // frames queued every second the deadline keeps moving ahead, and
                                // three seconds after the last one the loop exits.
                                while (!isFinished() && extractor.getSampleTime() != -1 && getDeadline() > SystemClock.elapsedRealtime()) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            LogWorker.debug("myCodec", "on myCodec, run  cannot find essential data about movie "+movie.describe());
                        }
                    } finally {
                        try {
                            // The extractor is released here, before the outer finally stops the
                            // codec.
                            extractor.release();
                        } catch (Throwable ignored) {}
                    }
                }catch(Throwable t) {
                    finish("on myCodec run: got error 4 " + t);
                }finally {
                    // Stops and releases the codec before the movie decides, so no more frames are
                    // queued or analysed during the decision.
                    finish("normal");
                    decideEndOfDecoding();
                    // Cleared last, so isDecoding stays true until finishing and the decision are
                    // done.
                    setDecoding(false);
                }
            }
        };

        // Runs on the shared executor, not the calling thread; the method returns before decoding
        // begins.
        AppExecutors.getExecutor().execute(decodeTask);

    }

}
