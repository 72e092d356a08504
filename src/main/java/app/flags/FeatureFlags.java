/*
 * Lazily sets a private flag to false on first read, then returns it.
 */
package app.flags;

public abstract class FeatureFlags {
	private static Boolean enabled;

	public static boolean isEnabled() {
		if (enabled == null) {
			enabled = false;
		}
		return enabled;
	}
}
