// Stand-in for jcore's LocalLoggerService (jcore cannot be had): hands out tracers.
package com.hp.jcore.logger;

import com.hp.jcore.framework.ComponentMgr;

public class LocalLoggerService {

    /** @return the logger service registered with the manager, or null */
    public static LocalLoggerService getLocalLoggerService(ComponentMgr componentMgr) {
        return (LocalLoggerService) componentMgr.getInterface(LocalLoggerService.class.getName());
    }

    /** @param property the system property that holds the tracer's level */
    public Tracer getTracer(String category, String property, String name) {
        return new Tracer(category, property, name);
    }
}
