// Stand-in for jcore's EventDispatcher (jcore cannot be had): one daemon thread that hands
// events to their listeners in the order they came.
package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ClientComponentMgr;

import java.util.concurrent.LinkedBlockingQueue;

public class EventDispatcher {

    private final LinkedBlockingQueue<Runnable> deliveries = new LinkedBlockingQueue<Runnable>();
    private final Thread thread;

    public EventDispatcher(Object owner, ClientComponentMgr componentMgr, String threadName) {
        thread = new Thread(() -> {
            try {
                while (true) {
                    try {
                        deliveries.take().run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            } catch (InterruptedException e) {
                // shut down
            }
        }, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    void dispatch(LocalEventListener listener, SEvent event) {
        deliveries.add(() -> listener.processEvent(event));
    }

    public void shutdown() {
        thread.interrupt();
    }
}
