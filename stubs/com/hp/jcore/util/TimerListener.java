// Stand-in for jcore's TimerListener (jcore cannot be had).
package com.hp.jcore.util;

import java.util.EventObject;

public interface TimerListener {
    /** Called each time the timer's interval has passed. */
    public void timerFired(EventObject evt);
}
