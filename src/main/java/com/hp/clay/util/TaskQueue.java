package com.hp.clay.util;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A queue of named tasks, run by worker threads in a ThreadGroup of their own.  There are at
 * least minServers workers and at most maxServers; an idle worker beyond minServers ends after
 * the timeout.  At most bufferSize tasks wait, and a task of higher priority runs first.
 */
public class TaskQueue {

    private final int minServers;
    private final int maxServers;
    private final int bufferSize;
    private final String threadName;
    private final ThreadGroup group;
    private final long timeout;

    private final PriorityQueue<Task> tasks = new PriorityQueue<Task>();
    private final List<Thread> servers = new ArrayList<Thread>();
    private int idleServers = 0;
    private int utilizedServers = 0;
    private long taskCount = 0;
    private int threadCount = 0;
    private boolean shutdown = false;

    public TaskQueue(int minServers, int maxServers, int bufferSize,
                     String threadName, String groupName, long timeout) {
        this.minServers = minServers;
        this.maxServers = maxServers;
        this.bufferSize = bufferSize;
        this.threadName = threadName;
        this.group = new ThreadGroup(groupName);
        this.timeout = timeout;
    }

    /**
     * Queue a task.
     *
     * @param timeout how long to wait for room in the queue.
     * @throws TransactionException when there was no room in time, or the queue is shut down.
     */
    protected synchronized void addTask(String name, int priority, long timeout, Runnable work)
        throws TransactionException {
        long end = System.currentTimeMillis() + timeout;
        while (!shutdown && tasks.size() >= bufferSize) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new TransactionException("The queue is full: " + name + " was not queued.");
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new TransactionException("Interrupted while queuing " + name + ".", e);
            }
        }
        if (shutdown) {
            throw new TransactionException("The queue is shut down: " + name + " was not queued.");
        }
        tasks.add(new Task(priority, taskCount++, work));
        while (servers.size() < minServers ||
               (idleServers < tasks.size() && servers.size() < maxServers)) {
            startServer();
        }
        notifyAll();
    }

    private void startServer() {
        String name = threadName + threadCount++;
        Thread server = new Thread(serverGroup(group, name), () -> {
            try {
                runServer(this::serve);
            } finally {
                serverEnded();
            }
        }, name);
        server.setDaemon(true);
        servers.add(server);
        idleServers++;
        server.start();
    }

    /**
     * Forget the current worker, once.
     */
    private synchronized void serverEnded() {
        if (servers.remove(Thread.currentThread())) {
            idleServers--;
        }
    }

    /**
     * @return the ThreadGroup of a new worker.
     */
    protected ThreadGroup serverGroup(ThreadGroup group, String name) {
        return group;
    }

    /**
     * Run a worker's loop in the worker's thread.
     */
    protected void runServer(Runnable serve) {
        serve.run();
    }

    private void serve() {
        while (true) {
            Task task;
            synchronized (this) {
                long idleEnd = System.currentTimeMillis() + timeout;
                while (tasks.isEmpty() && !shutdown) {
                    boolean mayEnd = servers.size() > minServers;
                    long left = idleEnd - System.currentTimeMillis();
                    if (mayEnd && left <= 0) {
                        break;
                    }
                    try {
                        wait(mayEnd ? left : 0);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (shutdown || tasks.isEmpty()) {
                    serverEnded();
                    return;
                }
                task = tasks.poll();
                idleServers--;
                utilizedServers++;
                notifyAll();
            }
            try {
                task.work.run();
            } finally {
                synchronized (this) {
                    utilizedServers--;
                    idleServers++;
                }
            }
        }
    }

    /**
     * @return the number of tasks that wait.
     */
    public synchronized int sizeQueue() {
        return tasks.size();
    }

    /**
     * @return the number of workers running a task.
     */
    public synchronized int sizeUtilizedServers() {
        return utilizedServers;
    }

    /**
     * Stop the queue: the tasks that wait are dropped, and the workers end once their
     * current task is done.
     */
    public void shutdown() {
        List<Thread> workers;
        synchronized (this) {
            shutdown = true;
            tasks.clear();
            notifyAll();
            workers = new ArrayList<Thread>(servers);
        }
        for (Thread worker : workers) {
            if (worker != Thread.currentThread()) {
                try {
                    worker.join(timeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static class Task implements Comparable<Task> {
        private final int priority;
        private final long order;
        private final Runnable work;

        Task(int priority, long order, Runnable work) {
            this.priority = priority;
            this.order = order;
            this.work = work;
        }

        public int compareTo(Task other) {
            if (priority != other.priority) {
                return (priority > other.priority) ? -1 : 1;
            }
            return Long.compare(order, other.order);
        }
    }
}
