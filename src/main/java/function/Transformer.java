package function;

import db.h_2;

/**
 * Transforms an input object to an output object.
 */
public interface Transformer {
    /**
     * Applies the transform.
     *
     * @param in  the input
     * @return the output
     */
    Object apply(Object in, h_2 env);
}
