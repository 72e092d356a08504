/*
 * Starts a ShortcutInfo.Builder from a context and a shortcut id, and leaves the rest of the
 * shortcut to the caller.
 */
package app.device;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutSpecs {
    public static ShortcutInfo.Builder newBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
