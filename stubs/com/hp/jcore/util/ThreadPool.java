// Stand-in for jcore's ThreadPool (jcore cannot be had): runs work on a JDK executor.
package com.hp.jcore.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    private final ThreadPoolExecutor executor;

    /**
     * @param name prefix of the names of the pool's threads
     * @param minThreads threads kept while idle (idle threads end after idleMillis)
     * @param maxThreads the most threads that run work at once
     * @param idleMillis how long an idle thread waits for work before it ends
     */
    public ThreadPool(final String name, int minThreads, int maxThreads, long idleMillis) {
        final ThreadGroup group = Thread.currentThread().getThreadGroup();
        final AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(maxThreads, maxThreads, idleMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), work -> {
                    Thread thread = new Thread(group, work, name + "-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(minThreads < maxThreads);
    }

    public void addWork(Runnable work) {
        executor.execute(work);
    }
}
