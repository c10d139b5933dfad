// Stand-in for jcore's LocalEventServer (jcore cannot be had): keeps listeners by category,
// delivers the events fired under a category through its dispatcher, and relays them to the
// other event servers through the remote event server when it has one.
package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ClientComponentMgr;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalEventServer {

    private final Map<String, CopyOnWriteArrayList<LocalEventListener>> listeners =
            new ConcurrentHashMap<String, CopyOnWriteArrayList<LocalEventListener>>();
    private final RemoteEventServerIF remote;
    private final EventDispatcher dispatcher;

    public LocalEventServer(Object owner, ClientComponentMgr componentMgr, long clientId,
                            RemoteEventServerIF remote, EventDispatcher dispatcher, long frameworkId) {
        this.remote = remote;
        this.dispatcher = dispatcher;
        if (remote != null)
            remote.connect(this);
    }

    public void addListener(String category, LocalEventListener listener) {
        listeners.computeIfAbsent(category, c -> new CopyOnWriteArrayList<LocalEventListener>()).addIfAbsent(listener);
    }

    public void removeListener(String category, LocalEventListener listener) {
        List<LocalEventListener> list = listeners.get(category);
        if (list != null)
            list.remove(listener);
    }

    public void fireEvent(String category, SEvent event) {
        deliver(category, event);
        if (remote != null)
            remote.relay(this, category, event);
    }

    void deliver(String category, SEvent event) {
        List<LocalEventListener> list = listeners.get(category);
        if (list != null) {
            for (LocalEventListener listener : list)
                dispatcher.dispatch(listener, event);
        }
    }

    public void shutdown() {
        if (remote != null)
            remote.disconnect(this);
        dispatcher.shutdown();
    }
}
