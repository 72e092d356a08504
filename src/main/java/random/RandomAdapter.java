package random;

import java.util.Random;

/**
 * Forwards both calls to whatever Random the subclass returns on each call.
 */
public abstract class RandomAdapter extends RandomApi {
   public abstract Random getRandom();

   @Override
   public int nextInt() {
      return this.getRandom().nextInt();
   }

   @Override
   public int nextInt(int n) {
      // n must be positive, as java.util.Random requires.
      return this.getRandom().nextInt(n);
   }
}
