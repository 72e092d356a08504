/*
 * Holds one log line with its level and wall-clock timestamp, and turns it into either a dated
 * text line or a UDP datagram addressed to a log server. Ordering between messages uses only the
 * level.
 */
package app.log2;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogMessage implements Comparable {
    private final int level;
    private final long timestamp;
    private final String text;
    private final int length;

    public LogMessage(int level, String text, long timestamp) {
        this.level = level;
        this.text = text;
        // The character count of text is cached at construction and later used as the datagram
        // length.
        this.length = text.length();
        this.timestamp = timestamp;
    }

    @Override
    public int compareTo(Object o) {
        // Ordering goes by level alone, so messages with equal levels compare as 0 whatever their
        // text or time.
        return compareLevel((LogMessage) o);
    }

    public int compareLevel(LogMessage b) {
        return Integer.compare(level, b.level);
    }

    public String formatLine(SimpleDateFormat sim) {
        // The timestamp is rendered with the caller's format, and the text follows after a single
        // space.
        return sim.format(new Date(timestamp)) + " " + text;
    }

    public DatagramPacket toDatagramPacket(InetSocketAddress serverAddress) {
        try{
            String text2 = this.text;
            int length2 = this.length;
            // texts of 1400 characters and more are cut to 1399
            if (length2 >= 1400) {
                text2 = text.substring(0, 1399);
                length2 = 1399;
            }
            return new DatagramPacket(text2.getBytes(StandardCharsets.UTF_8), length2, serverAddress);
        } catch (Exception e){
            // The error is logged and then rethrown unchanged, so the caller still sees the
            // failure.
            Log.e("LogMessage", "mk_d:getPacket(" + serverAddress + ") got error: " + Log.getStackTraceString(e));
            throw e;
        }
    }

    @Override
    public String toString() {
        return "LogMessage{(" + level + "," + length + ") " + text + "}";
    }
}
