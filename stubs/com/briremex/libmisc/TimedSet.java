// Stand-in: a small working replacement for the outside set whose entries expire: an entry added
// for ms milliseconds is handed to the listener then, unless it was removed first. Runs on one
// daemon timer.
package com.briremex.libmisc;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TimedSet<T> {

    private final TimedSetListener<T> listener;
    private final Timer timer = new Timer("TimedSet", true);
    private final Map<T, TimerTask> tasks = new HashMap<T, TimerTask>();

    public TimedSet(final TimedSetListener<T> listener) {
        this.listener = listener;
    }

    public synchronized void add(final T object, final long ms) {
        remove(object);
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (TimedSet.this) {
                    if (tasks.get(object) != this) {
                        return;
                    }
                    tasks.remove(object);
                }
                listener.objectExpired(object);
            }
        };
        tasks.put(object, task);
        timer.schedule(task, ms);
    }

    public synchronized void remove(final T object) {
        final TimerTask task = tasks.remove(object);
        if (task != null) {
            task.cancel();
        }
    }
}
