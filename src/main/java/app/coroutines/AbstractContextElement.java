/*
 * Base for a coroutine context element that is its own one-entry context, identified by the key
 * given to the constructor. Lookup, combining, removal and folding all defer to Kotlin's default
 * Element behaviour, which compares against getKey().
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractContextElement implements CoroutineContext.Element {
   private final CoroutineContext.Key key;

   public AbstractContextElement(CoroutineContext.Key key) {
      Intrinsics.checkNotNullParameter(key, "key");
      this.key = key;
   }

   @Override
   public CoroutineContext.Element get(CoroutineContext.Key key) {
      // Returns this element when key equals getKey(), otherwise null.
      return CoroutineContext.Element.DefaultImpls.get(this, key);
   }

   @Override
   public CoroutineContext.Key getKey() {
      return this.key;
   }

   @Override
   public CoroutineContext plus(CoroutineContext context) {
      return CoroutineContext.Element.DefaultImpls.plus(this, context);
   }

   @Override
   public CoroutineContext minusKey(CoroutineContext.Key key) {
      // Yields an empty context when the key matches this element's key, otherwise this element
      // unchanged.
      return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
   }

   @Override
   public Object fold(Object initial, Function2 operation) {
      return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
   }
}
