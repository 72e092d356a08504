/*
 * Key for a polymorphic context element that can stand in for a broader base key. The constructor
 * collapses chains of such keys so topmostKey is the first base that is not an AbstractKey; isKey
 * matches either this key or that root, and tryCast runs the supplied cast function on an element.
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractKey implements CoroutineContext.Key {
   private final Function1 safeCast;
   private final CoroutineContext.Key topmostKey;

   public AbstractKey(CoroutineContext.Key baseKey, Function1 safeCast) {
      Intrinsics.checkNotNullParameter(baseKey, "baseKey");
      Intrinsics.checkNotNullParameter(safeCast, "safeCast");
      this.safeCast = safeCast;
      // If B was built on base K and C was built on B, C's topmostKey is K, not B.
      final CoroutineContext.Key localKey = baseKey instanceof AbstractKey ?
              ((AbstractKey) baseKey).topmostKey : baseKey;
      this.topmostKey = localKey;
   }

   public final boolean isKey(CoroutineContext.Key key) {
      Intrinsics.checkNotNullParameter(key, "key");
      return key == this || this.topmostKey == key;
   }

   public final CoroutineContext.Element tryCast(CoroutineContext.Element element) {
      Intrinsics.checkNotNullParameter(element, "element");
      return (CoroutineContext.Element) this.safeCast.invoke(element);
   }
}
