// Stand-in for jcore's Mutex (jcore cannot be had): a binary lock that any thread may release.
package com.hp.jcore.util;

public class Mutex {

    private boolean locked;

    /** @param locked true to create the mutex already held */
    public Mutex(boolean locked) {
        this.locked = locked;
    }

    /** @return 0 when the caller got the mutex, 3 when it should wait again */
    public synchronized int waitForSignal() {
        return waitForSignal(0);
    }

    /**
     * @param timeoutMillis the longest wait, 0 for no limit
     * @return 0 when the caller got the mutex, 3 when another thread took it first
     *         (wait again), 1 when the time ran out
     */
    public synchronized int waitForSignal(long timeoutMillis) {
        if (locked) {
            long end = System.currentTimeMillis() + timeoutMillis;
            try {
                wait(timeoutMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 1;
            }
            if (locked) {
                return (timeoutMillis > 0 && System.currentTimeMillis() >= end) ? 1 : 3;
            }
        }
        locked = true;
        return 0;
    }

    public synchronized void releaseMutex() {
        locked = false;
        notifyAll();
    }
}
