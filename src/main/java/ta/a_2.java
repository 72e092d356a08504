/*
 * Supplies addSuppressed for the platform layer. It calls Throwable.addSuppressed directly when
 * the runtime reports SDK level 19 or above, and otherwise defers to the base implementation. The
 * level is read once, by reflection, in the static initialiser of the nested holder.
 */
package ta;

import android.annotation.SuppressLint;

import org.jetbrains.annotations.NotNull;

import kotlin.internal.PlatformImplementations;

public abstract class a_2 extends PlatformImplementations {
    @SuppressLint({"ObsoleteSdkInt"})
    private final boolean c(int i) {
        Integer num = a_3.b;
        // An unknown level counts as new enough: null passes every threshold, so c(19) is true
        // when no level could be read.
        return num == null || num.intValue() >= i;
    }

    @Override
    public void addSuppressed(@NotNull Throwable cause, @NotNull Throwable exception) {
        if (c(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    private static final class a_3 {
        public static final Integer b;
        public static final a_3 a = new a_3();

        static {
            Integer As_VERSION_SDK_INT;

            try {
                // Reflection lets this run where android.os.Build is absent. Any failure, a
                // non-Integer value or a value of 0 or less leaves b null.
                Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);

                if (obj instanceof Integer) {
                    As_VERSION_SDK_INT = (Integer) obj;
                } else {
                    As_VERSION_SDK_INT = null;
                }
            } catch (Throwable ignored) {
                As_VERSION_SDK_INT = null;
            }
            if (As_VERSION_SDK_INT == null || As_VERSION_SDK_INT <= 0) {
                As_VERSION_SDK_INT = null;
            }

            b = As_VERSION_SDK_INT;
        }
    }
}
