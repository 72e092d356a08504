/*
 * Attaches a callback to a ListenableFuture. Once the future completes, a listener run on the
 * given executor reads the result without being interrupted and passes it to onSuccess, or passes
 * the failure to onFailure.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public abstract class b_2 extends GwtFuturesCatchingSpecialization {

    public static void a(
            ListenableFuture future, FutureCallback callback, Executor executor) {
        Preconditions.checkNotNull(callback);
        future.addListener(new a_2(future, callback), executor);
    }

    private static final class a_2 implements Runnable {
        final Future X;
        final FutureCallback Y;

        a_2(Future future, FutureCallback callback) {
            this.X = future;
            this.Y = callback;
        }

        @Override
        public void run() {
            Future future = this.X;
            Object value;
            try {
                value = b(future);
            } catch (ExecutionException e) {
                // The ExecutionException wrapper is removed, so the callback receives the
                // exception the computation actually threw.
                Y.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                Y.onFailure(e);
                return;
            }
            // onSuccess is called outside the try, so an exception thrown by the callback is not
            // sent to onFailure.
            Y.onSuccess(value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(Y).toString();
        }
    }

    public static Object b(Future future) throws ExecutionException {
        // Calling this on an unfinished future throws IllegalStateException. Inside the listener
        // the check always holds, because listeners run only after completion.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }
}
