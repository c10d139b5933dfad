// Stand-in for jcore's ServiceDescriptor (jcore cannot be had): names a jcore server.
package com.hp.jcore.framework;

public class ServiceDescriptor {

    private final String name;

    public ServiceDescriptor(String name) {
        this.name = name;
    }

    public boolean equals(Object o) {
        return (o instanceof ServiceDescriptor) && name.equals(((ServiceDescriptor) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
