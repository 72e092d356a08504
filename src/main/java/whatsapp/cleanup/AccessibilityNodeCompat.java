/*
 * Copies an AccessibilityNodeInfo through the platform copy constructor and keeps no state.
 */
package whatsapp.cleanup;

import android.view.accessibility.AccessibilityNodeInfo;

public abstract class AccessibilityNodeCompat {


    public static AccessibilityNodeInfo copyNodeInfo(AccessibilityNodeInfo other) {
        return new AccessibilityNodeInfo(other);
    }
}
