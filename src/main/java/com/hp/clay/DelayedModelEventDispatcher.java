/*
 * Turns each of the six model callbacks into a `ModelEvent` and passes it to `handleEvent`, so
 * additions, updates and deletions all go into the same delayed batch. Subclasses implement only
 * `dispatchEvents`, and may override `isRelevant` to drop events before they are queued.
 */
package com.hp.clay;

/**
 An <code>EventDispatcher</code> used to monitor and dispatch
 <code>ModelEvent</code>s with a delay.
 */
public abstract class DelayedModelEventDispatcher extends
		DelayedEventDispatcher implements ModelEventListener {

	public DelayedModelEventDispatcher(long delay, long maxDelay) {
		super(delay, maxDelay);
	}

	public DelayedModelEventDispatcher(String threadName, long delay,
			long maxDelay) {
		super(threadName, delay, maxDelay);
	}

	public void modelObjectAdded(RepositoryEvent e, StorableObject so) {
		handleEvent(new ModelEvent(e, so));
	}

	public void modelObjectUpdated(RepositoryEvent e, StorableObject so) {
		handleEvent(new ModelEvent(e, so));
	}

	public void modelObjectDeleted(RepositoryEvent e, StorableObject so) {
		handleEvent(new ModelEvent(e, so));
	}

	public void modelAttributeAdded(RepositoryEvent e, StorableObject so) {
		handleEvent(new ModelEvent(e, so));
	}

	public void modelAttributeUpdated(RepositoryEvent e, StorableObject so) {
		handleEvent(new ModelEvent(e, so));
	}

	public void modelAttributeDeleted(RepositoryEvent e, StorableObject so) {
		handleEvent(new ModelEvent(e, so));
	}
}
