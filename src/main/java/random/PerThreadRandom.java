package random;

import java.util.Random;

/**
 * Each thread gets its own Random, so threads never share one instance.
 */
public final class PerThreadRandom extends RandomAdapter {
   private final RandomStorage storage = new RandomStorage();

   @Override
   public Random getRandom() {
      // The cast always succeeds because the storage only holds Random values.
      Object object = this.storage.get();
      return (Random)object;
   }
}
