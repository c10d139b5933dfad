package com.hp.clay;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class models a collection of StorableObjects.
 */
public class StorableList<E extends StorableObject> extends StorableCollection<E> {
    
    private Vector<E> list = null;
    
    /**
     * Constructor.
     */
    public StorableList() {
        list = new Vector<E>();
    }
    
    public void add(StorableList<E> inlist) {
        // Adding a list to itself is a no-op, since every element is already present.
        Iterator<E> i = inlist.iterator();
        while (i.hasNext())
			add(i.next());
    }

    /**
     * Add specified object to specified collection field.
     */
    public void add(E object) {
            // Duplicates, by equals(), are ignored; contains() is a linear scan, so each add costs
            // O(n).
            if (!list.contains(object))
            list.addElement(object);
    }
    
    /**
     * Remove specified object from specified collection field.
     */
    public void remove(E object) {
        list.remove(object);
    }
    
    /**
     * Get specified object.
     */
    public E get(int index) {
        return list.elementAt(index);
    }
    
    /**
     * Count of items in specified collection field.
     */
    public int size() {
        return list.size();
    }
    
    /**
     * Find out if specified collection field contains specified StorableObject.
     */
    public boolean contains(E object) {
        return list.contains(object);
    }
    
    /**
     * Get all values from specified collection field.
     */
    public Iterator<E> iterator() {
        // Iterates a copy, so the list may be changed during iteration without
        // ConcurrentModificationException.
        return ((Vector<E>)list.clone()).iterator();
    }
	
    public void clear() {
        list.clear();
    }
}
