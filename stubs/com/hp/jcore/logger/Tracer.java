// Stand-in for jcore's Tracer (jcore cannot be had): writes trace lines to standard error
// up to the level read from its system property.
package com.hp.jcore.logger;

public class Tracer {

    private final String category;
    private final String property;
    private final String name;

    Tracer(String category, String property, String name) {
        this.category = category;
        this.property = property;
        this.name = name;
    }

    /** @return true when the level set in the tracer's system property reaches level */
    public boolean canTrace(int level) {
        return property != null && level <= Integer.getInteger(property, 0);
    }

    public void trace(int level, String message) {
        if (canTrace(level))
            System.err.println("[" + category + "/" + name + ":" + level + "] " + message);
    }
}
