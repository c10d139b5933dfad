// Stand-in for jcore's SEvent (jcore cannot be had): an event and its payload.
package com.hp.jcore.eventserver;

import java.io.Serializable;

public class SEvent implements Serializable {

    private final Serializable payload;

    public SEvent(Serializable payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }
}
