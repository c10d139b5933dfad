/*
 * Map that stores each value wrapped in a WeakReference registered with one ReferenceQueue, so
 * values can be garbage collected while their keys stay. Every public operation first calls clean,
 * which drains the queue and drops entries whose value has been collected. Reads then unwrap the
 * reference. The collections returned by values and entrySet are snapshots holding only values
 * that are still alive. Keys are held strongly.
 */
package com.hp.clay;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A HashMap whose values are held by weak references; entries whose
 * values have been garbage collected are removed.
 */
public class WeakReferenceHashMap extends HashMap {
    
    /**
     * Receives each WeakReference created in put once its value is collected; clean drains it.
     */
    private ReferenceQueue queue = new ReferenceQueue();
    
    public WeakReferenceHashMap() {
        super();
    }
    
    public WeakReferenceHashMap(int initialCapacity) {
        super(initialCapacity);
    }
    
    public WeakReferenceHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }
    
    /**
     * Goes through putAll and so through put, so each value of the given map gets wrapped, and a
     * null key or value makes put throw NullPointerException.
     */
    public WeakReferenceHashMap(Map map) {
        putAll(map);
    }
    
    /** Removes the entries whose values have been garbage collected. */
    private void clean() {
        // The polled object is the WeakReference itself, which is the object stored as the value,
        // so removing it from the values view deletes its entry. A reference already replaced by a
        // later put is no longer present, and its removal does nothing.
        Reference old = queue.poll();
        while (old != null) {
            super.values().remove(old);
            old = queue.poll();
        }
    }
	
    /**
     * {@inheritDoc}
	 */
    public Object clone() {
        clean();
        return new WeakReferenceHashMap(this);
    }
    
    /**
     * {@inheritDoc}
	 */
    public boolean containsKey(Object key) {
        clean();
        // Scans every key, comparing by identity and then equals, instead of using the hash
        // lookup, so the cost grows with the map size.
        Iterator keys = keySet().iterator();
        while (keys.hasNext()) {
            Object s = keys.next();
			if (s == key) {
				return true;
			}
            if (s.equals(key)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
	 */
    public boolean containsValue(Object value) {
        clean();
		Iterator values = super.values().iterator();
        while (values.hasNext()) {
            // A referent that was collected but not yet queued gives null here and is skipped, so
            // it never matches.
            WeakReference wr = (WeakReference) values.next();
            Object s = wr.get();
            if ((s != null) && (s.equals(value))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
	 */
    public Set entrySet() {
        clean();
        // Returns a new set of ValueEntry copies, not a live view. Removing from it does not
        // change the map, but setValue on an entry writes back through put.
        Set ts = new HashSet();
        Iterator entries = super.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) entries.next();
            Object key   = mapEntry.getKey();
            WeakReference ref = (WeakReference) mapEntry.getValue();
            Object value = ref.get();
            if (value != null) {
                ts.add(new ValueEntry(key, value));
            }
        }
        return ts;
    }
    
    /**
     * {@inheritDoc}
	 */
    public Object get(Object key) {
        clean();
		WeakReference x = (WeakReference) super.get(key);
        if (x == null) {
            return null;
        } else {
            // May return null even though the key is present, if the value was collected after
            // clean ran.
            return x.get();
        }
    }
	
    /**
     * {@inheritDoc}
	 */
    public boolean isEmpty() {
        clean();
        return super.isEmpty();
    }
    
    /**
     * {@inheritDoc}
	 */
    public Set keySet() {
        clean();
        // Unlike values and entrySet, this is HashMap's live key view, so removing a key through
        // it removes its entry.
        return super.keySet();
    }
    
    /**
     * {@inheritDoc}
	 */
    public Object put(Object key, Object value)
        throws NullPointerException {
        clean();
        if (key == null || value == null)
            throw new NullPointerException();
        else {
            // Registering with queue is what lets clean find and drop this entry later.
            WeakReference newval = new WeakReference(value, queue);
            WeakReference oldval = (WeakReference) super.put(key, newval);
            if (oldval == null) {
                return null;
            } else {
                // Returns the replaced value, or null if that value was already collected.
                return oldval.get();
            }
        }
    }
    
    /**
     * {@inheritDoc}
	 */
    public void putAll(Map map) {
        clean();
        Iterator mapKeys = map.keySet().iterator();
        while (mapKeys.hasNext()) {
			Object key = mapKeys.next();
            // Each value passes through put, which wraps it and rejects null.
            put(key, map.get(key));
        }
    }
    
    /**
     * {@inheritDoc}
	 */
    public Object remove(Object key) {
        clean();
		WeakReference x = (WeakReference)super.remove(key);
        if (x == null) {
            return null;
        } else {
            return x.get();
        }
    }
    
    /**
     * {@inheritDoc}
	 */
    public int size() {
        clean();
        return super.size();
    }
    
    /**
     * {@inheritDoc}
	 */
    public Collection values() {
        clean();
		Iterator values = super.values().iterator();
        // Copies the live values into a new list, so later changes to the map are not reflected in
        // it.
        ArrayList rv = new ArrayList();
        while (values.hasNext()) {
            WeakReference wr = (WeakReference) values.next();
            Object value = (wr == null) ? null : wr.get();
            if (value != null) {
                rv.add(value);
            }
        }
        return rv;
    }
    
    /**
     * Map entry holding a key and its dereferenced value.
	 */
    private class ValueEntry implements Map.Entry {
        
        private Object myKey;
        private Object myValue;
        
        public ValueEntry(Object key, Object value) {
            myKey = key;
            myValue = value;
        }
        
        public boolean equals(Object object) {
            if (object instanceof ValueEntry) {
                ValueEntry ve = (ValueEntry)object;
                return (myKey == null ? ve.myKey == null : myKey.equals(ve.myKey)) &&
                       (myValue == null ? ve.myValue == null : myValue.equals(ve.myValue));
            } else {
                return false;
            }
        }
        
        public Object getKey() { return myKey; }
        
        public Object getValue() { return myValue; }
        
        /**
         * Key hash XOR value hash, with null counting as 0, so entries that equals treats as equal
         * hash alike.
         */
        public int hashCode() { return (myKey == null ? 0 : myKey.hashCode()) ^ (myValue == null ? 0 : myValue.hashCode()); }        
        
        /**
         * Updates both this entry and the owning map, whose put wraps the new value in a fresh
         * WeakReference.
         */
        public Object setValue(Object value) { 
            Object temp = myValue;
			myValue = value;
			WeakReferenceHashMap.this.put(myKey, value);
			return temp;
        }        
        
        public String toString() { return myKey.toString() + "=" + myValue.toString(); }
    }
}
