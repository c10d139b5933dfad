// Stand-in for jcore's MultiTimer (jcore cannot be had): fires its listener every interval on a daemon thread.
package com.hp.jcore.util;

import java.util.EventObject;
import java.util.Timer;
import java.util.TimerTask;

public class MultiTimer {

    public MultiTimer(int intervalMillis, final TimerListener listener) {
        final EventObject event = new EventObject(this);
        new Timer("MultiTimer", true).schedule(new TimerTask() {
            public void run() {
                listener.timerFired(event);
            }
        }, intervalMillis, intervalMillis);
    }
}
