/*
 * Provides one static method, doNothing, which takes no arguments and has no effect.
 */
package whatsapp.cleanup;

public abstract class AccessibilityCompat {
    public static void doNothing() {
    }
}
