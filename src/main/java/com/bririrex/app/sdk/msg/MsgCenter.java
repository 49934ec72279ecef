/*
 * Keeps one priority-ordered list of id, priority and listener entries across all ids. A message
 * goes to the matching listeners in that order.
 */
package com.bririrex.app.sdk.msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Message ids with their listeners. A listener registered with a higher priority hears a message
 * first; one that returns true from msgArrival ends the delivery of that message.
 */
public class MsgCenter {
    private static class Entry {
        final int what, priority;
        final Listener listener;

        Entry(int what, int priority, Listener listener) {
            this.what = what;
            this.priority = priority;
            this.listener = listener;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void register(int what, Listener listener) {
        register(what, 0, listener);
    }

    public synchronized void register(int what, int priority, Listener listener) {
        for (Entry e : entries) {
            // Matches on id and on listener identity. A second registration is ignored even with a
            // different priority, so the first priority stays.
            if (e.what == what && e.listener == listener) {
                return;
            }
        }
        int i = 0;
        // Inserts after every entry of equal or higher priority, so equal priorities keep
        // registration order. For example, with priorities [5, 0, 0], a new 3 goes to index 1 and
        // a new 0 to index 3.
        while (i < entries.size() && entries.get(i).priority >= priority) {
            i++;
        }
        entries.add(i, new Entry(what, priority, listener));
    }

    /** Drops the listener from every message id. */
    public synchronized void unregister(Listener listener) {
        // Walks backwards so removing an entry does not shift the ones still to be checked.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).listener == listener) {
                entries.remove(i);
            }
        }
    }

    /** Delivers on the caller's thread, outside the lock, so a listener may register others. */
    public void notifyMsg(int what, Object data) {
        // The snapshot fixes the receivers: a listener unregistered during delivery still gets
        // this message, and one registered during it does not.
        List<Listener> targets = new ArrayList<>();
        synchronized (this) {
            for (Entry e : entries) {
                if (e.what == what) {
                    targets.add(e.listener);
                }
            }
        }
        for (Listener l : targets) {
            if (l.msgArrival(what, data)) {
                return;
            }
        }
    }
}
