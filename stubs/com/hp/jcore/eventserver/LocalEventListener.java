// Stand-in for jcore's LocalEventListener (jcore cannot be had).
package com.hp.jcore.eventserver;

public abstract class LocalEventListener {
    /** Called on the event server's dispatcher thread for each event of a category listened to. */
    public abstract void processEvent(SEvent event);
}
