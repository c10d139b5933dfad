/*
 * Implements every `ModelEventListener` callback as a no-op. Subclasses override only the changes
 * they care about.
 */
package com.hp.clay;

public abstract class ModelEventAdapter implements ModelEventListener {

	public void modelObjectAdded(RepositoryEvent e, StorableObject so) {}
	
	public void modelObjectUpdated(RepositoryEvent e, StorableObject so) {}
	
	public void modelObjectDeleted(RepositoryEvent e, StorableObject so) {}
	
	public void modelAttributeAdded(RepositoryEvent e, StorableObject so) {}
	
	public void modelAttributeUpdated(RepositoryEvent e, StorableObject so) {}
	
	public void modelAttributeDeleted(RepositoryEvent e, StorableObject so) {}
}
