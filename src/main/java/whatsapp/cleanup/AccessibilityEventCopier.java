package whatsapp.cleanup;

import android.view.accessibility.AccessibilityEvent;

public abstract class AccessibilityEventCopier {

    /**
     * Returns a copy of the given event.
     *
     * @param other The other event.
     * @return An instance.
     */
    public static AccessibilityEvent copyEvent(AccessibilityEvent other) {
        // This copy constructor is only available from API level 30.
        return new AccessibilityEvent(other);
    }

}
