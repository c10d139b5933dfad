package com.hp.clay;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class models a collection of StorableObjects in a standard
 * java.util.Hashtable.
 */
public class StorableMap<E extends StorableObject> extends StorableCollection<E> {
    
    private Hashtable<Dbid, E> map = null;
    
    /**
     * Constructor.
     */
    public StorableMap() {
        map = new Hashtable<Dbid, E>();
    }
    
    /** 
     * Add an object to the collection, keyed by its dbid.
     */
    public void add(E object) {
        // Keyed by dbid, so an object whose dbid is already present replaces the earlier one.
        // Hashtable throws NullPointerException on a null object or dbid.
        map.put(object.getDbid(), object);
    }
    
    /** 
     * Remove a specific object in the collection.  Does nothing if the 
     * specified object isn't in the collection.
     */
    public void remove(E object) {
        map.remove(object.getDbid());
    }
    
    /** 
     * Remove a specific object in the collection based on its dbid.  It does 
     * nothing if the specified object isn't in the collection.
     */
    public void remove(Dbid dbid) {
        map.remove(dbid);
    }
    
    /** 
     * Remove a specific object in the collection based on its dbid value.  
     * Does nothing if the specified object isn't in the collection.
     */
    public void remove(int id) {
        // The lookup builds a new Dbid key, so it finds an entry only through Dbid equality.
        map.remove(new Dbid(id));
    }
    
    /** 
     * Get an object in the collection based on its dbid.
     * Returns null if the object requested is not a member of the collection.
     */
    public E get(Dbid dbid) {
        return map.get(dbid);
    }
    
    /** 
     * Get an object in the collection based on its dbid value.
     * Returns null if the object requested is not a member of the collection.
     */
    public E get(int id) {
        return map.get(new Dbid(id));
    }

    /**
     * Return the number of items in the collection.
     */
    public int size() {
        return map.size();
    }
    
    /**
     * Determine if a specified object in a collection.
     */
    public boolean contains(E object) {
        // Hashtable.contains() tests values by equals() with a linear scan, not a dbid lookup.
        return map.contains(object);
    }
    
    /** 
     * Get an iterator for the collection.
     */
    public Iterator<E> iterator() {
        // Iterates a shallow copy: the map may change meanwhile, but the objects themselves are
        // shared.
        return ((Hashtable<Dbid, E>)map.clone()).values().iterator();
    }

    /** 
     * Get an iterator for all the dbids in the collection.
     */
    public Iterator<Dbid> dbids() {
        return ((Hashtable<Dbid, E>)map.clone()).keySet().iterator();
    }
	
    /** 
     * Remove all the objects in the collection. Note: Doesn't remove 
     * StorableObject instances from the Repository, just removes them from 
     * this Collection instance.  
     */
    public void clear() {
        map.clear();
    }
}
