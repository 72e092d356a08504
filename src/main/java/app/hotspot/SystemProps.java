/*
 * Reads Android system properties through android.os.SystemProperties, loaded by reflection once
 * when this class initialises.
 */
package app.hotspot;

public abstract class SystemProps {
    private static final Class systemPropertiesClass = loadSystemPropertiesClass();

    public static String get(String str) {
        try {
            // Returns null on any exception, including the case where loading failed and
            // systemPropertiesClass is null.
            return (String) systemPropertiesClass.getMethod("get", String.class).invoke(null, str);
        } catch (Exception unused) {
            return null;
        }
    }

    private static Class loadSystemPropertiesClass() {
        try {
            return Class.forName("android.os.SystemProperties");
        } catch (Throwable unused) {
            return null;
        }
    }
}
