// Stand-in for jcore's SharedJCoreConnection (jcore cannot be had): a client's connection to
// the jcore server that a ServiceDescriptor names.
package com.hp.jcore.framework;

import java.util.concurrent.atomic.AtomicLong;

public class SharedJCoreConnection {

    private static final AtomicLong clientIDs = new AtomicLong();

    private final ServiceDescriptor descriptor;
    private volatile ClientComponentMgr componentMgr;

    private SharedJCoreConnection(ServiceDescriptor descriptor, ClientComponentMgr componentMgr) {
        this.descriptor = descriptor;
        this.componentMgr = componentMgr;
    }

    /** @return a connection, not connected when no server runs under the descriptor */
    public static SharedJCoreConnection createConnection(ServiceDescriptor descriptor, long timeout) {
        Framework framework = Framework.find(descriptor);
        return new SharedJCoreConnection(descriptor, (framework == null) ? null :
                new ClientComponentMgr(framework, clientIDs.incrementAndGet()));
    }

    /** @return true while the connection is open and its server runs */
    public boolean isConnected() {
        ClientComponentMgr mgr = componentMgr;
        return mgr != null && Framework.find(descriptor) == mgr.getFramework();
    }

    /** @return the client's component manager, or null once shut down */
    public ClientComponentMgr getComponentMgr() {
        return componentMgr;
    }

    public void shutdown() {
        componentMgr = null;
    }
}
