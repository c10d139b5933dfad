/*
 * Records one repository change waiting to be published. It holds the event type, the affected
 * object's descriptor and either the changed fields or an attribute name and value, plus the name
 * of the thread that created it. `toString` describes the change by type, and `equals` decides
 * when two pending changes count as the same.
 */
package com.hp.clay;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class PendingEvent {

	private long type;
	private StorableObjectDescriptor descriptor; 
	private Set<Field> changedFields;
	private String threadName;
	private String attributeName;
	private String attributeValue;

	/**
	 * Used for object events. A null `changedFields` stays null and is shown as "all fields",
	 * while an empty set is shown as "no fields".
	 */
	PendingEvent(long type, StorableObjectDescriptor descriptor,
            Set<Field> changedFields) {
        this.type = type;
        this.descriptor = descriptor;
        this.threadName = Thread.currentThread().getName();
		if (changedFields != null)
			this.changedFields = new HashSet<Field>(changedFields);
	}

	/**
	 * Used for attribute events, so `changedFields` stays null.
	 */
	PendingEvent(long type, StorableObjectDescriptor descriptor,
	        String attributeName, String attributeValue) {
	    this.type = type;
	    this.descriptor = descriptor;
	    this.attributeName = attributeName;
	    this.attributeValue = attributeValue;
	    this.threadName = Thread.currentThread().getName();
	}

	long getType() {
		return type;
	}

	StorableObjectDescriptor getDescriptor() {
		return descriptor;
	}
	
	Set<Field> getChangedFields() {
	    return changedFields;
	}
	
	String getAttributeName() {
	    return attributeName;
	}
	
	String getAttributeValue() {
	    return attributeValue;
	}
    
    String getThreadName() {
    	return threadName;
    }
    
	public String toString() {
	    if (type == 1L) {
			return "Added object <" + descriptor + ">";
	    } else if (type == 16L) {
	        return "Added attribute " + attributeName + " = "
	            + attributeValue + " of object <" + descriptor + ">";
	    } else if (type == 4L) {
	        return "Deleted object <" + descriptor + ">";
	    } else if (type == 64L) {
	        return "Deleted attribute " + attributeName + " of object <"
	            + descriptor + ">";
	    } else if (type == 32L) {
	        return "Updated attribute " + attributeName + " = "
	            + attributeValue + " of object <" + descriptor + ">";
	    } else if (type == 2L) {
	        String fields;
	        if (changedFields == null)
	            fields = "all fields";
	        else if (changedFields.size() == 0)
	            fields = "no fields";
	        else {
	            // Example: fields a and b build ", a, b"; `substring(1)` gives " a, b", and the
	            // result reads "fields a, b".
	            fields = "";
	            Iterator<Field> it = changedFields.iterator();
	            while (it.hasNext())
	                fields += ", " + it.next().getName();
	            fields = "fields" + fields.substring(1);
	        }
	        return "Updated " + fields + " of object <" + descriptor + ">";
	    }
	    return "Unknown pending repository event.";
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof PendingEvent)) {
			return false;
	    }
	    PendingEvent e = (PendingEvent) o;
	    // Two events are equal when the descriptor and type match and, if this event names an
	    // attribute, the attribute names match too. The changed fields, the attribute value and
	    // the thread are not compared. An event without an attribute name matches one with any
	    // attribute name.
	    return (descriptor.equals(e.descriptor) &&
	            (type == e.type) &&
	            (attributeName == null || attributeName.equals(e.attributeName)));
	}
}
