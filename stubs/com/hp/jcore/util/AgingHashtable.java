// Stand-in for jcore's AgingHashtable (jcore cannot be had): entries left unused for the age
// are offered to the ageout listeners, and removed when one of them answers true.
package com.hp.jcore.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AgingHashtable extends Hashtable<Object, Object> {

    private final long ageMillis;
    private final Map<Object, Long> lastUsed = new Hashtable<Object, Long>();
    private final List<AgeoutListener> listeners = new Vector<AgeoutListener>();

    public AgingHashtable(long ageMillis) {
        this.ageMillis = ageMillis;
        long period = Math.max(1, ageMillis / 2);
        new Timer("AgingHashtable", true).schedule(new TimerTask() {
            public void run() {
                ageOut();
            }
        }, period, period);
    }

    public void addAgeoutListener(AgeoutListener listener) {
        listeners.add(listener);
    }

    public synchronized Object get(Object key) {
        Object value = super.get(key);
        if (value != null)
            lastUsed.put(key, System.currentTimeMillis());
        return value;
    }

    public synchronized Object put(Object key, Object value) {
        lastUsed.put(key, System.currentTimeMillis());
        return super.put(key, value);
    }

    private synchronized void ageOut() {
        long now = System.currentTimeMillis();
        for (Object key : new ArrayList<Object>(keySet())) {
            Long used = lastUsed.get(key);
            if (used != null && now - used < ageMillis)
                continue;
            Object value = super.get(key);
            for (AgeoutListener listener : new ArrayList<AgeoutListener>(listeners)) {
                if (listener.ageoutObject(key, value)) {
                    remove(key);
                    lastUsed.remove(key);
                    break;
                }
            }
        }
    }
}
