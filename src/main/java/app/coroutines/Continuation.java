/*
 * Receives a coroutine's result through resumeWith and supplies its context.
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;

public interface Continuation {
   public CoroutineContext getContext();

   public void resumeWith(Object result);
}
