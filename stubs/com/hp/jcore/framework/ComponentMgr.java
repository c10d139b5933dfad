// Stand-in for jcore's ComponentMgr (jcore cannot be had): the host's view of its components'
// local interfaces, and of the server interfaces of the jcore server it is connected to.
package com.hp.jcore.framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentMgr {

    private final Framework framework;
    private final ClassLoader jarLoader;
    private final boolean verbose;
    private final Map<String, Object> interfaces = new ConcurrentHashMap<String, Object>();

    /** @param framework the jcore server connected to, or null */
    public ComponentMgr(Framework framework, ClassLoader jarLoader, boolean verbose) {
        this.framework = framework;
        this.jarLoader = jarLoader;
        this.verbose = verbose;
    }

    public void addInterface(String name, Object anInterface) {
        interfaces.put(name, anInterface);
    }

    public Object getInterface(String name) {
        return interfaces.get(name);
    }

    public Object getServerInterface(String name) {
        return (framework == null) ? null : framework.getServerInterface(name);
    }

    public Framework getFramework() {
        return framework;
    }

    public ClassLoader getJarLoader() {
        return jarLoader;
    }

    public boolean isVerbose() {
        return verbose;
    }
}
