/*
 * Runs a caller-supplied computation through a dispatcher and returns its result.
 */
package app.async;

public interface TaskDispatcher {
    interface Supplier <TResult> {
        TResult get();
    }

    <TResult> TResult run(Supplier<TResult> supplier);
}
