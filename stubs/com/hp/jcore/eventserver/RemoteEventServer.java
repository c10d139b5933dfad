// Stand-in for the jcore server's event service (jcore cannot be had).
package com.hp.jcore.eventserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteEventServer implements RemoteEventServerIF {

    private final List<LocalEventServer> servers = new CopyOnWriteArrayList<LocalEventServer>();

    public void connect(LocalEventServer server) {
        servers.add(server);
    }

    public void disconnect(LocalEventServer server) {
        servers.remove(server);
    }

    public void relay(LocalEventServer source, String category, SEvent event) {
        for (LocalEventServer server : servers) {
            if (server != source)
                server.deliver(category, event);
        }
    }
}
