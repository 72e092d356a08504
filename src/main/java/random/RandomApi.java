package random;

import java.io.Serializable;

public abstract class RandomApi {
   /**
    * Delegates to the implementation, so callers can hold Default without choosing an
    * implementation.
    */
   public static final DefaultRandom Default = new DefaultRandom();
   /**
    * Fixed when the class is initialised and never replaced.
    */
   private static final RandomApi implementation = sa.b_2.a.b();

   public static final RandomApi getImplementation() {
      return implementation;
   }

   public abstract int nextInt();

   public abstract int nextInt(int n);

   /**
    * A private constructor makes Default the only instance.
    */
   public static final class DefaultRandom extends RandomApi implements Serializable {
      @Override
      public int nextInt() {
         return getImplementation().nextInt();
      }

      @Override
      public int nextInt(int n) {
         return getImplementation().nextInt(n);
      }

      private DefaultRandom() {
      }
   }
}
