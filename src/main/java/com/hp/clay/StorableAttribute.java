package com.hp.clay;

/**
 * A named attribute of a StorableObject, stored as a row of the storableAttributes table.
 * Its value is kept as the string that is stored.  Type 6 holds a reference to an object,
 * written as a StorableObjectDescriptor string "dbid:class".
 */
public class StorableAttribute {

    private String name;
    private int type;
    private String value;
    private StorableObject parent = null;

    /** 1: new, inserted at the next store; 2: changed, updated then; 0: stored. */
    private int dirtyMode = 1;

    public StorableAttribute(String name, int type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * @return the Java class of the value: StorableObjectDescriptor for type 6, else String.
     */
    public Class<?> getValueClass() {
        return (type == 6) ? StorableObjectDescriptor.class : String.class;
    }

    void setParent(StorableObject parent) {
        this.parent = parent;
    }

    int getDirtyMode() {
        return dirtyMode;
    }

    void setDirtyMode(int dirtyMode) {
        this.dirtyMode = dirtyMode;
    }

    /**
     * @return the value as stored.
     */
    public String toString() {
        return value;
    }
}
