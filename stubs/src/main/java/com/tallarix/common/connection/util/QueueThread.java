/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.common.connection.util;

import java.util.LinkedList;

/**
 * Runs the runnables given to invokeLater one at a time, in order, on its own thread. The thread
 * ends after idleMillis without work and is started again by the next invokeLater.
 */
public class QueueThread {
    private final String name;
    private final int priority;
    private final boolean daemon;
    private final long idleMillis;
    private final Object lock = new Object();
    private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
    private Thread thread;
    private boolean running;
    private boolean closed;

    public QueueThread(String name, int priority, boolean daemon, long idleMillis) {
        this.name = name;
        this.priority = priority;
        this.daemon = daemon;
        this.idleMillis = idleMillis;
    }

    public void invokeLater(Runnable r) {
        synchronized (lock) {
            if (closed) {
                return;
            }
            queue.add(r);
            lock.notifyAll();
            if (thread == null) {
                thread = new Thread(this::work, name);
                thread.setPriority(priority);
                thread.setDaemon(daemon);
                thread.start();
            }
        }
    }

    /** True while a runnable runs or waits to run. */
    public boolean isWorking() {
        synchronized (lock) {
            return running || !queue.isEmpty();
        }
    }

    public void close() {
        synchronized (lock) {
            closed = true;
            queue.clear();
            lock.notifyAll();
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    private void work() {
        while (true) {
            Runnable r;
            synchronized (lock) {
                long deadline = System.currentTimeMillis() + idleMillis;
                while (queue.isEmpty() && !closed && System.currentTimeMillis() < deadline) {
                    try {
                        lock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        // closed, or woken: look again
                    }
                }
                if (queue.isEmpty() || closed) {
                    thread = null;
                    return;
                }
                r = queue.removeFirst();
                running = true;
            }
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                synchronized (lock) {
                    running = false;
                }
            }
        }
    }
}
