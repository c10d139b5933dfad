/*
 * Pairs a repository event with the object it concerns. The timestamp is taken when the
 * `ModelEvent` is constructed, not when the repository change happened.
 */
package com.hp.clay;

import java.io.Serializable;
import java.util.Date;

public class ModelEvent implements Serializable {

	private Date timeStamp;
	private RepositoryEvent event;
	private StorableObject object;
	
	public ModelEvent(RepositoryEvent event, StorableObject object) {
		this.event = event;
		this.object = object;
		timeStamp = new Date();
	}
	
	public RepositoryEvent getEvent() {
		return event;
	}
	
	public StorableObject getObject() {
		return object;
	}
	
	public Date getTimeStamp() {
		return timeStamp;
	}
	
	public String toString() {
		return "Model event at " + timeStamp + " {" + event + ", " +
				object + "}";
	}
}
