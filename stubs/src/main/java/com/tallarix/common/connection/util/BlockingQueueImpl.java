/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.common.connection.util;

import java.util.Iterator;
import java.util.LinkedList;

/** A FIFO queue whose get blocks; it waits and notifies on its own monitor. */
public class BlockingQueueImpl<T> {
    private final LinkedList<T> items = new LinkedList<T>();

    public synchronized void put(T item) {
        items.add(item);
        notifyAll();
    }

    public synchronized T get() throws InterruptedException {
        while (items.isEmpty()) {
            wait();
        }
        return items.removeFirst();
    }

    /** Waits up to millis for an item; null when none came. */
    public synchronized T get(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (items.isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return items.removeFirst();
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized void clear() {
        items.clear();
    }

    protected Iterator<T> iterator() {
        return items.iterator();
    }
}
