/*
 * Declares two asynchronous lookups, each returning an untyped Play services Task.
 */
package app.identity;

import com.google.android.gms.tasks.Task;

public interface Identifiable {
    Task getId();

    Task fetch(boolean raw);
}
