package common;

/** A condition polled by Utils.waitUntil until it is met. */
public interface Condition<T> {
    boolean isMet(T value);
}
