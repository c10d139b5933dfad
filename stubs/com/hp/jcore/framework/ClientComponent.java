// Stand-in for jcore's ClientComponent (jcore cannot be had): the base of the components that
// jcore loads; the host calls initialize with the component's settings and manager, then shutdown.
package com.hp.jcore.framework;

public abstract class ClientComponent {

    public abstract String getName();

    public void initialize(ComponentInfo componentInfo, ComponentMgr componentMgr) {
    }

    public void shutdown() {
    }
}
