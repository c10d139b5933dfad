// Stand-in for jcore's AgeoutListener (jcore cannot be had).
package com.hp.jcore.util;

public interface AgeoutListener {
    /** Offered an entry left unused too long; true removes it. */
    public boolean ageoutObject(Object key, Object value);
}
