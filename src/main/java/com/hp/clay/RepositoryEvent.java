package com.hp.clay;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * An event of the repository, handed to the listeners once the transaction that caused it
 * commits: an object was added (1), updated (2) or deleted (4), or an attribute of it was
 * added (16), updated (32) or deleted (64).  Each event is fired under the class name of its
 * object, and under "ALL".
 */
public class RepositoryEvent implements Serializable {

    /** The event server used when the current context has none. */
    private static LocalEventServer server = null;

    private long type;
    private StorableObjectDescriptor descriptor;
    private String attributeName;
    private String attributeValue;
    private TreeSet<String> changedFieldNames = null;
    private String description;

    private RepositoryEvent(PendingEvent pendingEvent) {
        type = pendingEvent.getType();
        descriptor = pendingEvent.getDescriptor();
        attributeName = pendingEvent.getAttributeName();
        attributeValue = pendingEvent.getAttributeValue();
        if (pendingEvent.getChangedFields() != null) {
            changedFieldNames = new TreeSet<String>();
            for (Field field : pendingEvent.getChangedFields()) {
                changedFieldNames.add(field.getName());
            }
        }
        description = pendingEvent.toString();
    }

    public long getType() {
        return type;
    }

    public StorableObjectDescriptor getDescriptor() {
        return descriptor;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    /**
     * @return the names of the fields an update changed, or null if it may have changed all.
     */
    public Set<String> getChangedFieldNames() {
        return changedFieldNames;
    }

    public String toString() {
        return description;
    }

    public static void setServer(LocalEventServer eventServer) {
        server = eventServer;
    }

    public static void addListener(String category, LocalEventListener listener) {
        server.addListener(category, listener);
    }

    public static void removeListener(String category, LocalEventListener listener) {
        server.removeListener(category, listener);
    }

    /**
     * Events are suppressed when there is no event server to fire them on.
     */
    static boolean isSuppressed(String className) {
        return server == null && Repository.currentContext().getEventServer() == null;
    }

    /**
     * Fire the pending events on the event server of the current context, or else on the
     * server set with setServer, then empty the vector.
     */
    static void fireEvents(Vector pendingEvents) {
        LocalEventServer eventServer = Repository.currentContext().getEventServer();
        if (eventServer == null) {
            eventServer = server;
        }
        synchronized (pendingEvents) {
            for (int i = 0; eventServer != null && i < pendingEvents.size(); i++) {
                RepositoryEvent event = new RepositoryEvent((PendingEvent) pendingEvents.get(i));
                SEvent sevent = new SEvent(event);
                eventServer.fireEvent(event.descriptor.getClassName(), sevent);
                eventServer.fireEvent("ALL", sevent);
            }
            pendingEvents.clear();
        }
    }
}
