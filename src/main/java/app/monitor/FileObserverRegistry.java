package app.monitor;

import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.log2.LogWorker;
import app.source.MediaSource;

/**
 * Watches movie files that are still being written and reports them again, at most once a
 * second, to DirectoryObserver.decideMovie.
 */
public class FileObserverRegistry {
    private static final long SETTLE_MS = 1000;
    private static FileObserverRegistry instance;
    private final Map<String, FileObserver> observers = new HashMap<>();
    private final Map<String, TimerTask> pending = new HashMap<>();
    private final Timer timer = new Timer("file_observers", true);

    private FileObserverRegistry() {
    }

    public static synchronized FileObserverRegistry getInstance() {
        if (instance == null) {
            instance = new FileObserverRegistry();
        }
        return instance;
    }

    public synchronized void watch(File file) {
        if (file == null) {
            return;
        }
        final String path = file.getAbsolutePath();
        if (observers.containsKey(path)) {
            return;
        }
        FileObserver observer = new FileObserver(path, FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.MOVE_SELF | FileObserver.DELETE_SELF) {
            @Override
            public void onEvent(int event, String name) {
                if ((event & (FileObserver.DELETE_SELF | FileObserver.MOVE_SELF)) != 0) {
                    FileObserverRegistry.this.stopWatching(path);
                    return;
                }
                schedule(path, (event & FileObserver.CLOSE_WRITE) != 0 ? FileObserver.MOVED_TO : FileObserver.MODIFY);
            }
        };
        observers.put(path, observer);
        observer.startWatching();
    }

    private synchronized void schedule(String path, int fileEvent) {
        TimerTask old = pending.remove(path);
        if (old != null) {
            old.cancel();
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (FileObserverRegistry.this) {
                    pending.remove(path);
                }
                File file = new File(path);
                DirectoryObserver.decideMovie(fileEvent, file, MediaSource.fromFile(file));
            }
        };
        pending.put(path, task);
        timer.schedule(task, SETTLE_MS);
    }

    public synchronized void stopWatching(String path) {
        FileObserver observer = observers.remove(path);
        if (observer != null) {
            observer.stopWatching();
        }
        TimerTask task = pending.remove(path);
        if (task != null) {
            task.cancel();
        }
    }

    /** Stops every observer; discardPending also drops the reports still waiting to be sent. */
    public synchronized void stopAll(boolean discardPending) {
        for (FileObserver observer : observers.values()) {
            observer.stopWatching();
        }
        observers.clear();
        if (discardPending) {
            for (TimerTask task : pending.values()) {
                task.cancel();
            }
            pending.clear();
        }
        LogWorker.debug("FileObserverRegistry", "stopAll(" + discardPending + ")");
    }
}
