package app.movie;

import android.os.SystemClock;

/**
 * The verdict on one sampled frame of a movie: the level given by the on-device model or the
 * server, whether the frame is to be blocked, and whether the check is decided.
 * Levels run from 0 (forbidden) to 10 (clean); a frame at or above ALLOW_Y_FRAMES_PER_MOVIE needs
 * no more checks, a frame at or below ALLOW_Z_FRAMES_PER_MOVIE ends the frame's analysis.
 */
public class FrameVerdict {
    public static int ALLOW_Y_FRAMES_PER_MOVIE = 8;
    public static int ALLOW_Z_FRAMES_PER_MOVIE = 2;
    /** Level of a frame that has no answer yet, between the two limits. */
    private static final int UNKNOWN_LEVEL = 5;

    private final long timeUs;
    private final Movie movie;
    private int level = UNKNOWN_LEVEL;
    private Integer toBlock = null;
    private int threshold = -1;
    private Boolean decided = null;
    private boolean isFinal = false;
    private long checkStartTime = 0;

    public FrameVerdict(long timeUs, Movie movie) {
        this.timeUs = timeUs;
        this.movie = movie;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** Null until a to_block answer arrived; true when the frame is not to be blocked. */
    public Boolean getAppropriate() {
        return toBlock == null ? null : toBlock == 0;
    }

    /** True only once a check ended without a verdict. */
    public boolean isUndecided() {
        return decided != null && !decided;
    }

    /** The frame's entry in the frames_scores list sent to the server, null while not decided. */
    public String getFramePath() {
        if (decided == null || !decided) {
            return null;
        }
        return getName() + ":" + level + ":" + (toBlock == null ? "" : toBlock) + ":" + threshold;
    }

    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setDecided(boolean decided) {
        this.decided = decided;
        if (decided) {
            movie.incrementHandled();
        }
    }

    public void setToBlock(int toBlock) {
        this.toBlock = toBlock;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public String getName() {
        return "frame_" + (timeUs / 1000000L);
    }

    public Movie getMovie() {
        return movie;
    }

    public void startCheck() {
        checkStartTime = SystemClock.elapsedRealtime();
        decided = null;
    }

    @Override
    public String toString() {
        return "FrameVerdict{" + getName() + ", level=" + level + ", toBlock=" + toBlock + ", threshold=" + threshold
                + ", decided=" + decided + ", final=" + isFinal + ", checkStart=" + checkStartTime + "}";
    }
}
