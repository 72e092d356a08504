/*
 * Tracks one video file through a content check: it hashes the file's first bytes, reads the file
 * at a set of sample times, asks a remote service for a decision and then applies the result. Two
 * DecisionState objects, one for the hash check and one for the full check, report back through
 * onDecision. A BLOCK or ALLOW response is stored through updateAllowed and acted on by
 * updateState; an UNKNOWN from the full check or an ERROR from either one reschedules the review.
 * FrameList holds the sample Frames and a read cursor, and each Frame tracks its verdict, hit
 * count and pending flag. Movies are shared through CacheManager, keyed by path, and
 * CacheRegistry, keyed by hash key, and stored rows are written to the database on a background
 * thread.
 */
package app.movie;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.filter_internal_media.database.AppMediaDatabase;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.utils.Utils;

import accessibility.AccessibilityApi;

import app.block.BlockActions;
import app.db.MovieDao;
import entity.MovieEntity;
import app.imagefilter.ImagesTools;
import app.log2.LogWorker;
import app.media.ImageUtil;
import app.media.MediaFileFilter;
import app.media.VideoFrameChecker;
import app.media.scan.MediaStoreDetector;
import app.monitor.FileObserverRegistry;
import app.screen.BlockScreenManager;
import app.source.MediaSource;

import cyvifen.install.MarketNotifier;
import cyvifen.media.MediaCheckClient;
import cyvifen.media.MediaGate;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class Movie {
    /**
     * Shared by every Movie; rememberLastForbidden sets it and also stores it in preferences.
     */
    private static Long lastForbiddenTime = null;
    private final FrameList frameList = new FrameList();
    private File file;
    /**
     * File length taken once during init; needsRehash compares the current length with it. Stays
     * null if the length read throws.
     */
    private Long initialLength = null;
    private MediaSource source;
    /**
     * Despite the name, the first constructor stores the creation timestamp here, and getAge
     * measures time since this value.
     */
    private long duration = 0;
    private long lastTouchTime = 0;
    /**
     * Hash-based decision (TYPE_HASH); created in init, so both decisions are non-null after
     * either constructor finishes.
     */
    private DecisionState primaryDecision = null;
    private DecisionState secondaryDecision = null;
    /**
     * When set, needsRehash returns true whatever the file length is.
     */
    private boolean skipSizeCheck = false;
    private int handledFrames = 0;
    private boolean forced = false;
    /**
     * Tri-state flags: null means no value yet, so the has* methods test for null rather than for
     * true. isDecided depends on allowed and blocked only.
     */
    private Boolean allowed = null;
    private Boolean blocked = null;
    private VideoFrameChecker processor = null;
    private String hash = null;
    private int blockCount = 0;
    private Boolean appropriate = null;
    /**
     * Set by FrameList.rebuild to whole seconds; stays -1 until the first rebuild.
     */
    private long sampleSeconds = -1;
    private String album = "";
    private int retries = 0;
    /**
     * Set once by markFirstSeen; later calls keep the first value.
     */
    private Long firstSeenTime = null;

    /**
     * Progress of one decision request: start() counts an attempt and resets the response to
     * UNKNOWN, and onResponse moves the stage to GOT_RESPONSE. onDecision acts only in that stage,
     * and scheduleReview reads the attempt counts to choose between retrying and giving up.
     */
    public static class DecisionState {
        int attempts;
        Movie movie;
        DecisionResponse response;
        DecisionStage stage;
        public static int TYPE_HASH = 1;
        static int TYPE_FULL = 2;
        int type;

        public enum DecisionResponse {
            BLOCK,
            ALLOW,
            UNKNOWN,
            ERROR
        }

        public enum DecisionStage {
            UNINITIALIZED,
            STARTED,
            GOT_RESPONSE
        }

        /**
         * A new state starts UNINITIALIZED with response UNKNOWN and zero attempts.
         */
        DecisionState(int type, Movie movie) {
            setMovie(movie);
            setType(type);
            setStage(DecisionStage.UNINITIALIZED);
            setResponse(DecisionResponse.UNKNOWN);
            resetAttempts();
        }

        public int getType() {
            return this.type;
        }

        DecisionStage getStage() {
            return this.stage;
        }

        int getAttempts() {
            return this.attempts;
        }

        public DecisionResponse getResponse() {
            return this.response;
        }

        void incrementAttempts() {
            this.attempts++;
        }

        void setStage(DecisionStage stage) {
            this.stage = stage;
        }

        void resetAttempts() {
            this.attempts = 0;
        }

        public void setMovie(Movie movie) {
            this.movie = movie;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setResponse(DecisionResponse response) {
            this.response = response;
        }

        public void start() {
            incrementAttempts();
            setStage(DecisionStage.STARTED);
            setResponse(DecisionResponse.UNKNOWN);
        }

        public void onResponse(DecisionResponse response) {
            setStage(DecisionStage.GOT_RESPONSE);
            setResponse(response);
        }
    }

    public DecisionState getSecondaryDecision() {
        return this.secondaryDecision;
    }

    /**
     * Exceptions are only logged, which leaves initialLength null.
     */
    private void setInitialLength() {
        try {
            this.initialLength = Long.valueOf(getFile().length());
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on movie setInitialLength: got error " + e);
        }
    }

    private Long getInitialLength() {
        return this.initialLength;
    }

    private long getLastTouchTime() {
        return this.lastTouchTime;
    }

    private Long getFirstSeen() {
        return this.firstSeenTime;
    }

    /**
     * Only the first call records a time, so elapsedSinceFirstSeen measures from the earliest
     * sighting.
     */
    public void markFirstSeen() {
        if (this.firstSeenTime == null) {
            this.firstSeenTime = Long.valueOf(ReliableTime.getReliableTime());
        }
    }

    /**
     * Returns 0 before markFirstSeen has run, which keeps the age checks in walkOverFrames from
     * passing too early.
     */
    private long elapsedSinceFirstSeen() {
        Long first = getFirstSeen();
        if (first == null) {
            return 0L;
        }
        return ReliableTime.getReliableTime() - first.longValue();
    }

    public String getHash() {
        return this.hash;
    }

    public void setSkipSizeCheck(boolean b) {
        this.skipSizeCheck = b;
    }

    private boolean isSkipSizeCheck() {
        return this.skipSizeCheck;
    }

    public DecisionState getPrimaryDecision() {
        return this.primaryDecision;
    }

    public void markTouched() {
        this.lastTouchTime = ReliableTime.getReliableTime();
    }

    /**
     * Compares reliable time with the last markTouched; a Movie never touched has lastTouchTime 0,
     * so it counts as recent only if reliable time itself is under 5000.
     */
    public boolean wasTouchedRecently() {
        return ReliableTime.getReliableTime() - getLastTouchTime() < 5000;
    }

    public void setDuration(long duration) {
        // Negative values are clamped, so a duration of -5 is stored as 0.
        if (duration < 0) {
            duration = 0;
        }
        this.duration = duration;
    }

    public long getDuration() {
        return this.duration;
    }

    public File getFile() {
        return this.file;
    }

    public MediaSource getSource() {
        return this.source;
    }

    /**
     * With mustSave, the row is written with action 1, which saveMovie maps to a DAO update, not
     * an insert.
     */
    private void setFile(File file, boolean mustSave) {
        this.file = file;
        if (mustSave) {
            saveAsync(this, 1);
        }
    }

    /**
     * Used for a newly seen file: reliable time goes into the duration field. A hash may then be
     * computed from the create flags, and any failure is only logged, so the object can be left
     * partly set up.
     */
    public Movie(File file, MediaSource source, int fileCreateFlags) {
        try {
            init(ReliableTime.getReliableTime(), file, source);
            checkHashIfNeeded(fileCreateFlags);
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on movie movie: got error " + e);
        }
    }

    /**
     * Rebuilds a Movie from stored values; each flag is applied with saveAction false, so
     * restoring causes no database write.
     */
    public Movie(String hash, File file, MediaSource source, long duration, Boolean appro, Boolean allowed, Boolean blocked) {
        try {
            init(duration, file, source);
            setHash(hash);
            if (appro != null) {
                updateAppropriate(appro, false);
            }
            if (allowed != null) {
                updateAllowed(allowed, false);
            }
            if (blocked != null) {
                updateBlocked(blocked, false);
            }
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on movie movie: got error " + e);
        }
    }

    VideoFrameChecker getProcessor() {
        return this.processor;
    }

    private void setProcessor(VideoFrameChecker processor) {
        this.processor = processor;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Reads metadata key 7 from the file and replaces album only when that value is non-empty;
     * every error is swallowed, so album keeps its old value.
     */
    private void readAlbum(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String album = retriever.extractMetadata(7);
            if (!Utils.isNullOrEmpty(album)) {
                setAlbum(album);
            }
            retriever.release();
            if (Build.VERSION.SDK_INT >= 29) {
                retriever.release();
            }
        } catch (Throwable th) {
        }
    }

    public int getHandledFrames() {
        return this.handledFrames;
    }

    /**
     * Registers this Movie with the source so the source can refer back to it; a null source is
     * stored with no attach.
     */
    private void setSource(MediaSource source) {
        this.source = source;
        if (source != null) {
            source.attach(this);
        }
    }

    public boolean isForced() {
        return this.forced;
    }

    /**
     * Saves only when saveAction is set and the value is new or changed. The background task reads
     * the fields when it runs, not when it is queued.
     */
    private void updateAppropriate(boolean b, boolean saveAction) {
        if (saveAction) {
            Boolean bool = this.appropriate;
            if (bool == null || bool.booleanValue() != b) {
                saveAsync(this, 1);
            }
        }
        this.appropriate = Boolean.valueOf(b);
    }

    private Boolean getAppropriate() {
        return this.appropriate;
    }

    private Boolean hasAppropriate() {
        return getAppropriate() != null;
    }

    private Boolean getAllowed() {
        return this.allowed;
    }

    private Boolean hasAllowed() {
        return getAllowed() != null;
    }

    /**
     * Same save rule as updateAppropriate, except that null can be stored.
     */
    private void updateAllowed(Boolean b, boolean saveAction) {
        if (saveAction && (getAllowed() == null || getAllowed() != b)) {
            saveAsync(this, 1);
        }
        this.allowed = b;
    }

    private void updateBlocked(Boolean b, boolean saveAction) {
        if (saveAction) {
            Boolean bool = this.blocked;
            if (bool == null || bool != b) {
                saveAsync(this, 1);
            }
        }
        this.blocked = b;
    }

    private Boolean getBlocked() {
        return this.blocked;
    }

    private Boolean hasBlocked() {
        return getBlocked() != null;
    }

    /**
     * Keys are the decimal form of String.hashCode, so they can be negative (for example "-1234"),
     * and two different hashes can share one key.
     */
    private static String hashKey(String hash) {
        if (hash == null) {
            return null;
        }
        return "" + hash.hashCode();
    }

    public String getHashKey() {
        return hashKey(getHash());
    }

    public void incrementBlockCount() {
        this.blockCount++;
    }

    private void incrementRetries() {
        this.retries++;
    }

    public int getRetries() {
        return this.retries;
    }

    public long getSampleSeconds() {
        return this.sampleSeconds;
    }

    private void setSampleSeconds(long sampleSeconds) {
        // Input is in microseconds; integer division drops the remainder, so 7,900,000 becomes 7.
        this.sampleSeconds = sampleSeconds / 1000000;
    }

    /**
     * Subtracts the duration field from reliable time; for Movies made by the first constructor
     * that gives the time since creation.
     */
    private long getAge() {
        return ReliableTime.getReliableTime() - getDuration();
    }

    /**
     * Skips the request when a verdict is already stored or there is no connection. The paths
     * string may be null or empty, as computeAndStoreHash and joinFramePaths pass.
     */
    private void askServer(String paths) {
        if (isDecided() || !ConnectionManager.isConnectedNow()) {
            LogWorker.debug("Movie", "on Movie, askServerBy  aborting");
        } else {
            MediaCheckClient.checkMediaAsync(this, paths);
        }
    }

    /**
     * True once allowed or blocked holds any value, including false.
     */
    public Boolean isDecided() {
        return Boolean.valueOf(hasAllowed() || hasBlocked());
    }

    private boolean isSuspicious() {
        return false;
    }

    private boolean hasHash() {
        return getHash() != null;
    }

    /**
     * The counter named failed counts frames still pending, and done counts frames whose verdict
     * level equals ALLOW_Y_FRAMES_PER_MOVIE; the ratio is then weighed against time since first
     * seen.
     */
    public synchronized void walkOverFrames() {
        int failed = 0;
        int done = 0;
        Iterator<Frame> iterator = getFrameList().iterator();
        while (iterator.hasNext()) {
            Frame frame = iterator.next();
            if (frame.isPending()) {
                failed++;
            }
            if (frame.getResult() != null && frame.getResult().getLevel() == FrameVerdict.ALLOW_Y_FRAMES_PER_MOVIE) {
                done++;
            }
        }
        // The return here also prevents the division by zero below.
        if (failed == 0) {
            LogWorker.debug("Movie", "on Movie, walkOverFrames no parsableFrames!! " + describe());
            return;
        }
        // Integer percentage: 19 done out of 20 pending gives 1900 / 20 = 95, and 95 > 90 together
        // with an elapsed value of 150,000 (150,000 / 1000 = 150 > 120) sends the frame paths to
        // the server.
        int pctDone = (done * 100) / failed;
        long ageMinutes = elapsedSinceFirstSeen() / 1000;
        if (pctDone > 90 && ageMinutes > 120) {
            joinFramePaths();
        } else if (pctDone > 60 && ageMinutes > 300) {
            joinFramePaths();
        }
    }

    /**
     * Runs only for a suspicious Movie whose age is over 180,000. A frame at
     * ALLOW_Z_FRAMES_PER_MOVIE ends the scan, and otherwise one more frame with a verdict than the
     * limit triggers showPopup.
     */
    private void checkFramesLimit() {
        if (!isSuspicious() || getAge() <= 180000) {
            return;
        }
        // The limit is at most 5: with 9 unread frames, 9 × 0.33 = 2.97 truncates to 2, so the
        // third frame with a verdict triggers the popup.
        long limit = Math.min(5L, (long) (getFrameList().countUnread() * 0.33d));
        Iterator<Frame> iterator = getFrameList().iterator();
        int count = 0;
        while (iterator.hasNext()) {
            Frame curr = iterator.next();
            if (curr.getResult() != null) {
                if (curr.getResult().getLevel() == FrameVerdict.ALLOW_Z_FRAMES_PER_MOVIE) {
                    return;
                }
                count++;
                if (count > limit) {
                    showPopup();
                    return;
                }
            }
        }
    }

    void incrementHandled() {
        this.handledFrames++;
    }

    /**
     * Hashes only files of at least 262,144 bytes, and only for create flag 128 or for flag 2 when
     * no hash exists yet. At exactly 262,144 bytes hashFile returns an empty string and nothing is
     * stored.
     */
    private void checkHashIfNeeded(int createFlags) {
        try {
            if (getFile().length() >= 262144) {
                if (createFlags == 128 || (createFlags == 2 && getHash() == null)) {
                    computeAndStoreHash(true);
                }
            }
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on Movie tryToGetHashIfNeeded: got error " + e);
        }
    }

    /**
     * Uses the larger attempt count of the two decisions: under 3 it reschedules in 30,000; from 3
     * to 9 it checks the frame limit and flushes the registry; from 10 up it does nothing.
     */
    public void scheduleReview() {
        int retries = Math.max(getPrimaryDecision().getAttempts(), getSecondaryDecision().getAttempts());
        if (retries < 3) {
            CacheRegistry.getInstance().schedule(30000L, this);
        } else if (retries < 10) {
            checkFramesLimit();
            CacheRegistry.getInstance().flush();
        }
    }

    private void retryAnalysis() {
        scheduleReview();
    }

    /**
     * Both decisions are made before the file and source are set, and the processor last, so later
     * steps and the VideoFrameChecker find a fully set Movie. The path key is taken from the file
     * just set.
     */
    private void init(long duration, File file, MediaSource source) {
        setDuration(duration);
        this.primaryDecision = new DecisionState(DecisionState.TYPE_HASH, this);
        this.secondaryDecision = new DecisionState(DecisionState.TYPE_FULL, this);
        setFile(file, false);
        setSource(source);
        setInitialLength();
        CacheManager.getInstance().put(getPath(), this);
        this.handledFrames = 0;
        setProcessor(new VideoFrameChecker(this));
    }

    public static void rememberLastForbidden() {
        lastForbiddenTime = Long.valueOf(ReliableTime.getReliableTime());
        Preferences.getInstance().putLong("StringLastForbiddenMovieDetected", lastForbiddenTime.longValue());
    }

    /**
     * Returns an empty string for files of 262,144 bytes or less and after errors, and null when
     * computeHash rejects the sample; callers must check for both.
     */
    private static String hashFile(File file) {
        String hash = "";
        try {
            if (file.length() > 262144) {
                ByteBuffer bb = ImageUtil.getFirstBytesFromFile(file, 262144);
                hash = computeHash(bb, bb.limit());
            }
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on Movie createHashFromFile: got error " + e);
        }
        return hash;
    }

    // Samples 300 evenly spaced bytes and prefixes them with the zero-padded sampled size.
    private static String computeHash(ByteBuffer bb, int dataLength) {
        ((Buffer) bb).position(0);
        // Inputs of 600 bytes or less give null. For a full 262,144-byte read, 262144 / 300 is
        // integer division, giving a step of 873, so the samples sit at 0, 873 … 261,027, all
        // inside the buffer.
        byte[] hashBytes = new byte[300];
        if (dataLength > 600) {
            int availableSize = Math.min(dataLength, 262144);
            double chunkSize = Math.floor(availableSize / 300);
            int offset = 0;
            for (int i = 0; i < 300; i++) {
                hashBytes[i] = bb.get(offset);
                offset = (int) (offset + chunkSize);
            }
            // A sample of 300 equal bytes, such as a zero-filled header, gives no hash instead of
            // one that many files would share.
            if (!hasVariation(hashBytes)) {
                return null;
            }
            // Prefixes the sampled size as 10 digits: 262,144 becomes "0000262144". The last 390
            // characters of the Base64 text follow.
            String sizePrefix = "0000000000" + availableSize;
            String sizeStr = sizePrefix.substring(sizePrefix.length() - 10);
            String hexHash = Base64.encodeToString(hashBytes, 19);
            return sizeStr + hexHash.substring(hexHash.length() - 390);
        }
        return null;
    }

    private static boolean hasVariation(byte[] bs) {
        if (bs.length < 1) {
            return false;
        }
        byte first = bs[0];
        for (byte b : bs) {
            if (first != b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Action 1 updates the stored row and action 2 inserts one; any other action writes nothing.
     * DAO errors are logged with the Movie's description.
     */
    private static void saveMovie(Movie movie, int action) {
        try {
            MovieDao dao = AppMediaDatabase.getInstance().movieDao();
            MovieEntity entity = new MovieEntity(movie.getHash(), movie.getPath(), movie.getAppropriate(), movie.getAllowed(), movie.getBlocked(), movie.getDuration());
            switch (action) {
                case 1:
                    dao.update(entity);
                    return;
                case 2:
                    dao.insert(entity);
                    return;
                default:
                    return;
            }
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on Movie Save run: got error " + e + movie.describe() + ", action=" + action);
        }
    }

    /**
     * Queues the write through AppMediaDatabase.runInBackground so the caller does not wait on the
     * database.
     */
    void saveAsync(final Movie movie, final int action) {
        AppMediaDatabase.runInBackground(() -> saveMovie(movie, action));
    }

    /**
     * Blocks the caller, checking the length every 200 ms on the monotonic elapsedRealtime clock
     * until it reaches minSize or maxWaitMs runs out. The sleep comes before the first check, so
     * even a full file waits 200 ms.
     */
    private boolean waitForFile(long maxWaitMs, long minSize) {
        try {
            long startTime = SystemClock.elapsedRealtime();
            while (SystemClock.elapsedRealtime() - startTime < maxWaitMs) {
                SystemClock.sleep(200L);
                if (getFile().length() >= minSize) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on TelegramTempFile loopAndwaitForMovieAvailability: got error " + e);
            return false;
        }
    }

    public static void flushIfEnabled() {
        if (MediaGate.getMoviesEnabled()) {
            CacheRegistry.getInstance().flush();
        }
    }

    /**
     * Waits up to 30,000 ms for 1,048,576 bytes, from the stream source if there is one and from
     * the file otherwise. Decoding starts whether or not the wait succeeded.
     */
    public void waitForEnoughDataForExtraction() {
        try {
            MediaSource mediaSource = getSource();
            if (mediaSource instanceof MediaSource.StreamSource) {
                ((MediaSource.StreamSource) mediaSource).waitForData(30000, 1048576L);
            } else {
                waitForFile(30000L, 1048576L);
            }
            processByCodec(false, true, "waitForEnoughDataForExtraction");
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on movie waitForEnoughDataForExtraction: got error " + e);
        }
    }

    /**
     * Uses a shorter wait of 10,000 ms for 262,144 bytes and hashes only if the data arrived. The
     * result reports whether a hash now exists.
     */
    public boolean waitForHashIfNeeded() {
        try {
            if (!hasHash()) {
                MediaSource mediaSource = getSource();
                if (mediaSource instanceof MediaSource.StreamSource) {
                    if (((MediaSource.StreamSource) mediaSource).waitForData(10000, 262144L)) {
                        computeAndStoreHash(true);
                    }
                } else if (waitForFile(10000L, 262144L)) {
                    computeAndStoreHash(true);
                }
            }
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on movie waitForHashIfNeeded: got error " + e);
        }
        return hasHash();
    }

    /**
     * Sample frames in play order, with a read cursor. removedCount counts frames that
     * Frame.markDone has retired, so countUnread is the number still pending.
     */
    public class FrameList extends Vector {
        int index;
        private int startIndex;
        private int removedCount;

        public FrameList() {
            this.startIndex = 0;
            this.index = 0;
            this.removedCount = 0;
        }

        public int getStartIndex() {
            return this.startIndex;
        }

        public int getIndex() {
            return this.index;
        }

        long countUnread() {
            return size() - getRemovedCount();
        }

        int getRemovedCount() {
            return this.removedCount;
        }

        void incrementRemovedCount() {
            this.removedCount++;
        }

        public void incrementIndex() {
            this.index++;
        }

        /**
         * True when the cursor is on the last frame or past it, and also for an empty list, since
         * size() - 1 is then -1.
         */
        public boolean hasReachedEnd() {
            return getIndex() >= size() - 1;
        }

        public void resetIndex() {
            this.index = 0;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        // Rebuilds the sampling points (in seconds) from the movie's duration.
        public synchronized void rebuild(long duration) {
            // Examples with times in seconds: 2 s or less gives [0]; 4 s gives [0, 3]; 8 s gives
            // [0, 3, 7]. For 25 s the list is [0, 5] followed by multiples of 10 up to
            // min(maxAgeSeconds × 10, 24).
            int count;
            Movie.this.setSampleSeconds(duration);
            long seconds = Movie.this.getSampleSeconds();
            long durationLimit = seconds - 1;
            Vector<Integer> list = new Vector<>();
            list.add(0);
            if (seconds > 2) {
                if (seconds <= 5) {
                    list.add(Integer.valueOf((int) durationLimit));
                } else if (seconds > 10) {
                    list.add(5);
                    long longCount = Math.min((int) (MediaFileFilter.Limits.getInstance().maxAgeSeconds * 10), durationLimit);
                    for (count = 10; count <= longCount; count = (int) (count + 10)) {
                        list.add(Integer.valueOf(count));
                    }
                } else {
                    list.add(3);
                    list.add(Integer.valueOf((int) durationLimit));
                }
            }
            // Clearing replaces the old frames, and resetIndex puts the cursor back at the first
            // new frame; each time in seconds is stored as microseconds.
            clear();
            for (Integer intTime : list) {
                addFrame(new Frame(intTime.intValue() * 1000000L));
            }
            resetIndex();
        }

        /**
         * Routes Vector.add through the synchronized addFrame so both entry points add frames the
         * same way.
         */
        @Override
        public boolean add(Object o) {
            return addFrame((Frame) o);
        }

        public synchronized boolean addFrame(Frame frame) {
            return super.add(frame);
        }

        /**
         * Out-of-range cursors give null, not an exception, so callers must handle null.
         */
        public Frame currentFrame() {
            try {
                return (Frame) get(getIndex());
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * One sample time. hits grows by 1 per incrementHits and by 3 per addHeavyHit, and at 10 the
     * frame is retired. pending stays true until markDone, which runs only once per frame.
     */
    public static class Frame {
        private long timeUs;
        int hits = 0;
        private Long stamp = null;
        private FrameVerdict result = null;
        private boolean pending = true;

        public void addHeavyHit() {
            this.hits += 3;
        }

        public long getTimeUs() {
            return this.timeUs;
        }

        /**
         * Decides whether the frame still needs reading. A level at or above ALLOW_Y returns false
         * but stays pending; a level at or below ALLOW_Z, an inappropriate verdict or an undecided
         * one retires it.
         */
        public boolean shouldKeep(Movie movie) {
            if (!isPending()) {
                return false;
            }
            FrameVerdict frameVerdict = getResult();
            if (frameVerdict != null) {
                int score = frameVerdict.getLevel();
                if (score >= FrameVerdict.ALLOW_Y_FRAMES_PER_MOVIE) {
                    return false;
                }
                if (score <= FrameVerdict.ALLOW_Z_FRAMES_PER_MOVIE) {
                    markDone(movie);
                    return false;
                } else if ((frameVerdict.getAppropriate() != null && !frameVerdict.getAppropriate().booleanValue()) || frameVerdict.isUndecided()) {
                    markDone(movie);
                    return false;
                }
            }
            // Hit limit check: three heavy hits make 9, so the frame is kept, and one more hit
            // reaches 10 and retires it.
            if (!isOverHitLimit()) {
                return true;
            }
            markDone(movie);
            return false;
        }

        boolean isPending() {
            return this.pending;
        }

        public FrameVerdict getResult() {
            return this.result;
        }

        public void analyze(Movie movie) {
            FrameVerdict fv = new FrameVerdict(getTimeUs(), movie);
            setResult(fv);
        }

        boolean isOverHitLimit() {
            return getHits() >= 10;
        }

        int getHits() {
            return this.hits;
        }

        public void incrementHits() {
            this.hits++;
        }

        Frame(long timeUs) {
            setTime(timeUs);
        }

        void setTime(long timeUs) {
            this.timeUs = timeUs;
        }

        /**
         * The pending guard keeps removedCount from counting one frame twice.
         */
        void markDone(Movie movie) {
            if (this.pending) {
                this.pending = false;
                movie.getFrameList().incrementRemovedCount();
            }
        }

        void setResult(FrameVerdict result) {
            this.result = result;
        }
    }

    public FrameList getFrameList() {
        return this.frameList;
    }

    public int getBlockCount() {
        return this.blockCount;
    }

    /**
     * Requires allowed to be set; it is checked after isDecided.
     */
    private boolean shouldNotify() {
        return isDecided().booleanValue() && getAllowed().booleanValue();
    }

    /**
     * Starts from every path CacheManager maps to this Movie. For a stream source it also adds the
     * source file and its temp file, each guarded on its own so that one failure does not drop the
     * other.
     */
    private ArrayList collectPaths() {
        ArrayList list = CacheManager.getInstance().pathsFor(this);
        if (getSource() == null || !(getSource() instanceof MediaSource.StreamSource)) {
            return list;
        }
        try {
            list.add(getSource().getFile().getAbsolutePath());
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on Movie deleteAllMyPaths: got error " + e);
        }
        try {
            list.add(((MediaSource.StreamSource) getSource()).getTempFile().getAbsolutePath());
        } catch (Throwable e2) {
            LogWorker.debug("Movie", "on Movie deleteAllMyPaths: got error " + e2);
        }
        return list;
    }

    /**
     * The value returned reflects only whether the last path checked existed. A package is
     * released only for paths that exist, and watching stops only when the media store row was
     * deleted.
     */
    private boolean deleteFiles() {
        boolean existed = false;
        try {
            Iterator iterator = collectPaths().iterator();
            while (iterator.hasNext()) {
                String path = (String) iterator.next();
                try {
                    File f = new File(path);
                    existed = f.exists();
                    if (existed) {
                        BlockActions.releasePackage(ImagesTools.guessPackageByPath(path, true));
                    }
                    boolean deleted = deleteFromMediaStore(f);
                    if (deleted) {
                        FileObserverRegistry.getInstance().stopWatching(path);
                    } else if (f.exists()) {
                        LogWorker.debug("Movie", "on Movie, deleteMovieFromFileSystem  file not deleted " + path);
                    }
                } catch (Throwable e) {
                    LogWorker.debug("Movie", "on Movie deleteAllMyPaths: got error " + e);
                }
            }
        } catch (Throwable e2) {
            LogWorker.debug("Movie", "on Movie deleteMovieFromFileSystem: got error " + e2);
        }
        return existed;
    }

    /**
     * Deletes rows of the external video collection whose _data column equals the absolute path;
     * true only if at least one row went, and false on any exception.
     */
    public static boolean deleteFromMediaStore(File file) {
        try {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] selectionArgs = {file.getAbsolutePath()};
            if (MediaStoreDetector.getResolver().delete(uri, "_data=?", selectionArgs) > 0) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Removes this Movie from both caches and stops watching every path; forgetFiles below only
     * stops watching.
     */
    private void forgetAll() {
        try {
            CacheRegistry.getInstance().forget(getHash(), getHashKey());
            ArrayList paths = collectPaths();
            Iterator it2 = paths.iterator();
            while (it2.hasNext()) {
                String path = (String) it2.next();
                CacheManager.getInstance().remove(path);
                FileObserverRegistry.getInstance().stopWatching(path);
            }
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on Movie forgetAllMovieClassesData: got error " + e);
        }
    }

    private void forgetFiles() {
        Iterator it = collectPaths().iterator();
        while (it.hasNext()) {
            String path = (String) it.next();
            FileObserverRegistry.getInstance().stopWatching(path);
        }
    }

    /**
     * Compares the same age as checkFramesLimit with 604,800,000.
     */
    public boolean isOld() {
        return getAge() > 604800000;
    }

    /**
     * Does nothing more when dismissBlockScreen with action 8 returns false. The package name is
     * set only when a source exists, so without one null is passed.
     */
    private void removeBlockPage(boolean deleteBlockedFile) {
        if (!BlockerPopupService.dismissBlockScreen(8, getAbsolutePath())) {
            return;
        }
        try {
            String pkg = getSource() != null ? "org.telegram.messenger" : null;
            if (deleteBlockedFile) {
                BlockActions.releasePackage(pkg);
            }
            BlockScreenManager.getInstance().onBlockScreenRemoved();
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on Movie removeBlockPage: got error " + e);
        }
    }

    private void showPopup() {
        BlockerPopupService.dismissBlockScreen(7, getAbsolutePath());
    }

    /**
     * Posts under the fixed id 59635, so a new post replaces the previous one; any failure is only
     * logged.
     */
    private void showNotification() {
        try {
            Context ctx = CyviFenApplication.instance;
            String text = String.format(ctx.getResources().getString(R.string.media_notifiacation_appropriate_movie), CyviFenApplication.Branding.getAppName());
            if (DeviceInfo.isRtl()) {
                text = Utils.wrapRtl(text);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx).setSmallIcon(MarketNotifier.getSmallIconId()).setAutoCancel(true).setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            NotificationManager nm = (NotificationManager) ctx.getSystemService("notification");
            if (nm != null) {
                nm.notify(59635, builder.build());
            }
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on Movie popAppropriateMovieNotification: got error " + e);
        }
    }

    /**
     * Runs action 8, then action 7, with deleteBlockedFile false in both.
     */
    private void clearBlockAndNotify() {
        handleAction(8, false);
        handleAction(7, false);
    }

    /**
     * Saves the verdict first, so shouldNotify and updateState below see the new allowed value.
     */
    private void applyVerdict(Boolean allowed) {
        updateAllowed(allowed, true);
        if (shouldNotify()) {
            showNotification();
            clearBlockAndNotify();
        }
        updateState(false);
    }

    public String describe() {
        return ", n=" + getFileName() + ", sh=" + getHashKey() + "(" + getBlocked() + "," + getAllowed() + "," + getAppropriate() + ")";
    }

    public String getFileName() {
        try {
            return getFile().getName();
        } catch (Throwable th) {
            return "";
        }
    }

    /**
     * Finishes the processor only if it has not finished already, then stops file watching.
     */
    private void finish() {
        if (!getProcessor().isFinished()) {
            getProcessor().finish("movie finished");
        }
        forgetFiles();
    }

    /**
     * Prefers a Movie found by content hash over one found by path, so a copy or a renamed file at
     * a new path reuses the existing decision. Synchronized on the class so two lookups for one
     * file cannot both change the caches.
     */
    public static synchronized Movie findExistingMovie(File file, int fileCreateFlags) {
        String path = file.getAbsolutePath();
        Movie movie = null;
        try {
            Movie pathMovie = (Movie) CacheManager.getInstance().get(path);
            String newHash = null;
            // For flag 128 with a known hash, the file is rehashed; a different result removes the
            // path entry and clears that Movie's cache data. That Movie is still returned below if
            // no Movie matches the hash.
            if (fileCreateFlags == 128 && pathMovie != null && pathMovie.getHash() != null) {
                newHash = hashFile(file);
                if (newHash != null && !newHash.equals(pathMovie.getHash())) {
                    try {
                        Movie removed = (Movie) CacheManager.getInstance().remove(path);
                        if (removed != null) {
                            removed.forgetAll();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (newHash == null) {
                newHash = hashFile(file);
            }
            if (!Utils.isNullOrEmpty(newHash)) {
                try {
                    movie = (Movie) CacheRegistry.getInstance().get(hashKey(newHash));
                } catch (Throwable ignored) {
                }
                try {
                    // A hash match at another path is moved to this file, saved and mapped under
                    // the new path as well.
                    if (movie != null && !path.equals(movie.getPath())) {
                        movie.showPopup();
                        movie.setFile(file, true);
                        CacheManager.getInstance().put(path, movie);
                    }
                } catch (Throwable ignored) {
                }
            }
            if (movie != null) {
                return movie;
            }
            LogWorker.debug("Movie", "on Movie, getExistingMovieByHashOrPath  no hash - get it by path");
            return pathMovie;
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on Movie, getExistingMovieByHashOrPath  " + e);
            return movie;
        }
    }

    /**
     * Acts only on GOT_RESPONSE. BLOCK and ALLOW are final; UNKNOWN from the full check or ERROR
     * from either check reschedules; UNKNOWN from the hash check is dropped.
     */
    public void onDecision(DecisionState decision) {
        try {
            if (decision.getStage() != DecisionState.DecisionStage.GOT_RESPONSE) {
                return;
            }
            LogWorker.debug("Movie", "on Movie, dealFinalDecision  stage=" + decision.getStage() + ", response=" + decision.getResponse() + describe());
            DecisionState.DecisionResponse response = decision.getResponse();
            DecisionState.DecisionResponse block = DecisionState.DecisionResponse.BLOCK;
            if (response.compareTo(block) != 0 && response.compareTo(DecisionState.DecisionResponse.ALLOW) != 0) {
                if ((response.compareTo(DecisionState.DecisionResponse.UNKNOWN) == 0 && decision.getType() == DecisionState.TYPE_FULL) || response.compareTo(DecisionState.DecisionResponse.ERROR) == 0) {
                    retryAnalysis();
                }
                return;
            }
            getProcessor().movie.readAlbum(this.file.getPath());
            // allowed becomes true for ALLOW and false for BLOCK.
            applyVerdict(Boolean.valueOf(response.compareTo(block) != 0));
            finish();
        } catch (Throwable e) {
            LogWorker.debug("Movie", "on movie dealFinalDecision: got error " + e);
        }
    }

    /**
     * Returns true once allowed or blocked holds a value, which tells processByCodec that no
     * decoding is needed; appropriate alone returns false.
     */
    public boolean updateState(boolean notify) {
        if (hasBlocked()) {
            // Short-circuit: files are deleted only when blocked is false and notify is set.
            // Request 8 runs only if that deletion found an existing file.
            if (getBlocked().booleanValue() || !notify || !deleteFiles()) {
                clearBlockAndNotify();
            } else {
                BlockActions.request(8, this, true, true);
            }
            return true;
        } else if (hasAllowed()) {
            if (!getAllowed().booleanValue()) {
                BlockActions.request(8, this, false, false);
            }
            return true;
        } else if (hasAppropriate()) {
            if (getAppropriate().booleanValue()) {
                BlockActions.request(7, this, false, false);
            }
            return false;
        } else {
            if (isSuspicious()) {
                BlockActions.request(7, this, true, false);
            }
            return false;
        }
    }

    /**
     * Synchronized, and skips work while decoding is in progress, so one Movie never runs two
     * decoding passes. A stored verdict or no connection also stops it before decoding starts.
     */
    public synchronized void processByCodec(boolean resetIndex, boolean notify, String tag) {
        try {
            LogWorker.debug(tag, "on Movie, processByCodec  s=" + resetIndex + describe());
            if (getProcessor().isDecoding()) {
                return;
            }
            if (updateState(notify)) {
                return;
            }
            if (!ConnectionManager.isConnectedNow()) {
                return;
            }
            if (resetIndex) {
                getFrameList().resetIndex();
            }
            getProcessor().startDecoding();
        } catch (Throwable e) {
            LogWorker.debug(tag, "on movie processByCodec: got error " + e);
        }
    }

    public void handleAction(int action, boolean deleteBlockedFile) {
        if (action == 8) {
            removeBlockPage(deleteBlockedFile);
        } else {
            showPopup();
        }
    }

    public String getAbsolutePath() {
        return getPath();
    }

    public String getPath() {
        try {
            return getFile().getAbsolutePath();
        } catch (Throwable th) {
            return "";
        }
    }

    /**
     * initialLength must be set; it is null when its read failed in init. A file that has grown
     * since then counts as needing a new hash.
     */
    public boolean needsRehash() {
        return isSkipSizeCheck() || getInitialLength().longValue() < getFile().length();
    }

    /**
     * The result is true when processing was restarted from the first frame, false when a verdict
     * already exists.
     */
    boolean continueIfNeeded() {
        if (isDecided().booleanValue()) {
            return false;
        }
        processByCodec(true, true, "checkAndContinueProcessIfNeeded");
        return true;
    }

    void refreshIfExists() {
        if (getFile() != null && getFile().exists()) {
            onRetry();
            updateState(false);
        }
    }

    /**
     * With 20 unread frames the bar is 19 handled frames. The max with 1 makes a Movie with no
     * unread frames count as having enough.
     */
    public boolean hasEnoughFrames() {
        return Math.max(1, getHandledFrames()) >= ((double) getFrameList().countUnread()) * 0.95d;
    }

    /**
     * Joins the stored frame paths with commas and drops the trailing comma, so two paths give
     * "a,b"; if no frame has a path, an empty string goes to the server.
     */
    public synchronized void joinFramePaths() {
        StringBuilder sb = new StringBuilder();
        Iterator<Frame> iterator = getFrameList().iterator();
        while (iterator.hasNext()) {
            Frame f = iterator.next();
            if (f.getResult() != null && f.getResult().getFramePath() != null) {
                sb.append(f.getResult().getFramePath());
                sb.append(',');
            }
        }
        if (sb.length() >= 2) {
            sb.deleteCharAt(sb.length() - 1);
        }
        askServer(sb.toString());
    }

    /**
     * Request 7 is sent only for an appropriate result and only while no blocked value is stored.
     */
    public void applyAppropriate(boolean appropriate) {
        updateAppropriate(appropriate, true);
        if (appropriate && !hasBlocked()) {
            BlockActions.request(7, this, false, false);
        }
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * blocked must not be null, since the false test unboxes it; a false value also deletes the
     * files and sends the device back and home.
     */
    public void setBlocked(Boolean blocked) {
        updateBlocked(blocked, true);
        if (!blocked) {
            deleteFiles();
            AccessibilityApi.goBackAndHome(null, false);
        }
        clearBlockAndNotify();
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * Each retry increments the counter and restarts watching the file.
     */
    public void onRetry() {
        incrementRetries();
        FileObserverRegistry.getInstance().watch(getFile());
    }

    /**
     * A null or empty hash leaves the old hash in place. With askServer, the Movie is first
     * registered and stored in both caches so the server's reply can be matched back to it.
     */
    public void computeAndStoreHash(boolean askServer) {
        String originHash = getHash();
        try {
            String hash = hashFile(getFile());
            if (Utils.isNullOrEmpty(hash)) {
                return;
            }
            setHash(hash);
            if (getHash() == null) {
                return;
            }
            if (originHash != null && !originHash.equals(getHash())) {
                LogWorker.debug("Movie", "on movie, setHash  hashes are not equal !!!");
            }
            if (askServer) {
                CacheRegistry.getInstance().register(this);
                CacheManager.getInstance().store(this);
                askServer(null);
            }
        } catch (Throwable th) {
        }
    }
}
