/*
 * Runnable that gives the running thread a formatted name while k runs, then restores the old one.
 */
package tb;

import okhttp3.internal.Util;

public abstract class b_2 implements Runnable {
    protected final String X;

    public b_2(String format, Object... args) {
        this.X = Util.format(format, args);
    }

    @Override
    public final void run() {
        Thread currentThread = Thread.currentThread();
        String name = currentThread.getName();
        currentThread.setName(this.X);
        try {
            k();
        } finally {
            // finally restores the previous name even when k throws, so a reused thread keeps its
            // own name.
            currentThread.setName(name);
        }
    }

    protected abstract void k();
}
