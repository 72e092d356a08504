package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import p5.h_2;

public abstract class b_2 extends c_2 {

    /**
     * Registers the callback to run on the given executor when the future completes.
     */
    public static void a(
            d_2 future, com.google.common.util.concurrent.a_2 callback, Executor executor) {
        h_2.i(callback);
        future.i(new a_2(future, callback), executor);
    }

    /**
     * Runnable that runs once the future completes and routes its outcome to the callback.
     */
    private static final class a_2 implements Runnable {
        final Future X;
        final com.google.common.util.concurrent.a_2 Y;

        a_2(Future future, com.google.common.util.concurrent.a_2 callback) {
            this.X = future;
            this.Y = callback;
        }

        @Override
        public void run() {
            Future future = this.X;
            Object value;
            try {
                // A failed future's ExecutionException is unwrapped so the callback sees the
                // original cause rather than the wrapper.
                value = b(future);
            } catch (ExecutionException e) {
                Y.b(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                Y.b(e);
                return;
            }
            Y.a(value);
        }

        @Override
        public String toString() {
            return p5.d_2.a(this).c(Y).toString();
        }
    }

    /**
     * Requires the future to be already done, so the read never blocks; a pending future fails the
     * check instead of waiting.
     */
    public static Object b(Future future) throws ExecutionException {
        h_2.p(future.isDone(), "Future was expected to be done: %s", future);
        return e_2.a(future);
    }
}
