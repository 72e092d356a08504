/*
 * Holds a key and a value, stamped at construction with the time from
 * ReliableTime.getReliableTime().
 */
package entries;

import com.cyvifen.android.apps.ReliableTime;

public class PathEntity {
    public String key;
    public String value;
    public long timestamp;

    public PathEntity(String key, String value) {
        this.key = key;
        this.value = value;
        this.timestamp = ReliableTime.getReliableTime();
    }
}
