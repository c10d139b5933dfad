// Stand-in for the jcore server itself (jcore cannot be had): it is reached through its
// ServiceDescriptor while it runs, and holds the server interfaces of its components.
package com.hp.jcore.framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Framework {

    private static final Map<ServiceDescriptor, Framework> running = new ConcurrentHashMap<ServiceDescriptor, Framework>();
    private static final AtomicLong ids = new AtomicLong();

    private final ServiceDescriptor descriptor;
    private final long frameworkID = ids.incrementAndGet();
    private final Map<String, Object> serverInterfaces = new ConcurrentHashMap<String, Object>();

    /** Starts a server that createConnection reaches through descriptor. */
    public Framework(ServiceDescriptor descriptor) {
        this.descriptor = descriptor;
        running.put(descriptor, this);
    }

    static Framework find(ServiceDescriptor descriptor) {
        return running.get(descriptor);
    }

    public long getFrameworkID() {
        return frameworkID;
    }

    public void addServerInterface(String name, Object serverInterface) {
        serverInterfaces.put(name, serverInterface);
    }

    public Object getServerInterface(String name) {
        return serverInterfaces.get(name);
    }

    /** Stops the server: it can no longer be reached. */
    public void shutdown() {
        running.remove(descriptor, this);
    }
}
