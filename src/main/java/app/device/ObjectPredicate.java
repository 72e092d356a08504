/*
 * A single-method callback that accepts or rejects any object.
 */
package app.device;

public interface ObjectPredicate{
    boolean test(Object item);
}
