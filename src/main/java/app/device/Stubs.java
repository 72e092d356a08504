/*
 * Offers a static prepare method whose body does nothing.
 */
package app.device;

public abstract class Stubs {
    public static void prepare() {
    }
}
