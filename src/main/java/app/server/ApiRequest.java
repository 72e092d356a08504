/*
 * Holds a request's code, title and text with an attempt counter that indexes a fixed table of
 * backoff seconds. getDelay reads the table entry for the current attempt, rewind moves the
 * counter back by one, and the error constructor starts at the last entry.
 */
package app.server;

public class ApiRequest {

    private static final int[] BACKOFF_SECONDS = {-1, 30, 10, 1};

    int code;
    int attempt = 0;
    String title;
    String text;

    public ApiRequest(int code, String title, String text) {
        this.code = code;
        this.title = title;
        this.text = text;
    }

    public void rewind() {
        this.attempt -= 1;
    }

    public int getAttempt() {
        return attempt;
    }

    public int getDelay() {
        if (this.attempt > BACKOFF_SECONDS.length) {
            return -1;
        } else {
            return BACKOFF_SECONDS[this.attempt];
        }
    }

    public ApiRequest(int code, String title, String text, boolean error) {
        this.code = code;
        this.title = title;
        this.text = text;
        if (error) {
            // Attempt becomes 3, so getDelay returns 1 rather than the -1 at index 0.
            this.attempt = BACKOFF_SECONDS.length - 1;
        }
    }
}
