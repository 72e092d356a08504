/*
 * Starts a coroutine from block with the given receiver: it is created unintercepted with
 * completion as its final continuation, passed through intercepted, then resumed once with a
 * successful Unit result so it begins running.
 */
package app.coroutines;

import app.core.Result;

import app.core.Unit;

import app.coroutines.intrinsics.IntrinsicsKt;

import app.functions.Operation;

import app.internal.Intrinsics;

public abstract class CoroutineStartKt {
   public static final void startCoroutine(Operation block, Object receiver, Continuation completion) {
      Intrinsics.checkNotNullParameter(block, "<this>");
      Intrinsics.checkNotNullParameter(completion, "completion");
      Continuation probeCompletion = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
      probeCompletion.resumeWith(Result.success(Unit.INSTANCE));
   }
}
