package random;

import java.util.Random;

/**
 * Creates a Random lazily the first time each thread asks for one.
 */
public final class RandomStorage extends ThreadLocal<Random> {
   RandomStorage() {
   }

   @Override
   protected Random initialValue() {
      // Called once per thread, on that thread's first get.
      return new Random();
   }
}
