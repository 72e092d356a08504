/*
 * Keeps a static registry of listeners. Each constructed instance registers itself, dispatchState
 * calls every registered listener in registration order, and unregister removes one and drops the
 * list once it is empty.
 */
package accessibility;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class StateListener {

    /**
     * Null whenever nothing is registered, and created lazily by the first constructor.
     */
    static ArrayList instances = null;

    public StateListener() {
        if (instances == null) {
            instances = new ArrayList();
        }
        instances.add(this);
    }

    abstract public void onStateChanged(boolean enable);

    public static void dispatchState(boolean enable) {
        if (instances == null) {
            return;
        }

        Iterator iterator = instances.iterator();
        while (iterator.hasNext()) {
            ((StateListener) iterator.next()).onStateChanged(enable);
        }
    }

    public void unregister() {

        if (instances == null) {
            return;
        }

        instances.remove(this);

        if (instances.isEmpty()) {
            instances = null;
        }
    }
}
