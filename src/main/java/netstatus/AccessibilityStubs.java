package netstatus;

import android.view.accessibility.AccessibilityEvent;

/**
 * Stub replacements for the accessibility service classes.
 */
public abstract class AccessibilityStubs
{
	public static boolean enabled = true;

	public abstract static class AccessibilityCallbacks
	{
		public static void reset() { }
		public static void onEvent(AccessibilityEvent event) { }
	}

	public static boolean isDisabled() { return false; }
	public static int getErrorCode() { return -2; }
	public static void log(String msg) { }
}
