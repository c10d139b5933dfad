// Stand-in for jcore's RemoteEventServerIF (jcore cannot be had): the server side of the
// event service, which relays events between the LocalEventServers connected to it.
package com.hp.jcore.eventserver;

public interface RemoteEventServerIF {

    public void connect(LocalEventServer server);

    public void disconnect(LocalEventServer server);

    /** Hands an event fired on source to every other connected LocalEventServer. */
    public void relay(LocalEventServer source, String category, SEvent event);
}
