// Stand-in for jcore's ClientComponentMgr (jcore cannot be had): the manager of one client's
// connection to a jcore server.
package com.hp.jcore.framework;

public class ClientComponentMgr extends ComponentMgr {

    private final long clientID;

    ClientComponentMgr(Framework framework, long clientID) {
        super(framework, ClientComponentMgr.class.getClassLoader(), false);
        this.clientID = clientID;
    }

    public long getClientID() {
        return clientID;
    }
}
