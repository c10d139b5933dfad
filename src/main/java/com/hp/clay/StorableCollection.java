package com.hp.clay;

import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * The parent of StorableList and StorableMap: a collection of StorableObjects that holds
 * the objects of a relationship.
 */
public abstract class StorableCollection<E extends StorableObject> {

    public abstract void add(E object);

    public abstract void remove(E object);

    public abstract int size();

    public abstract boolean contains(E object);

    public abstract Iterator<E> iterator();

    public abstract void clear();

    /**
     * Add the child of a strong relationship, then call the child's one-argument setter
     * of the given name with the parent.
     *
     * @param child the object to add.
     * @param setterName the name of the child's setter of its parent field.
     * @param parent the owner of this collection.
     */
    public void add(E child, String setterName, Object parent) {
        add(child);
        try {
            for (Method method : child.getClass().getMethods()) {
                if (method.getName().equals(setterName) && method.getParameterCount() == 1 &&
                    method.getParameterTypes()[0].isInstance(parent)) {
                    method.setAccessible(true);
                    method.invoke(child, parent);
                    return;
                }
            }
            throw new NoSuchMethodException(child.getClass().getName() + "." + setterName);
        } catch (Exception e) {
            Repository.panic(e);
        }
    }
}
