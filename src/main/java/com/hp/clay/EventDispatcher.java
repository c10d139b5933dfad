/*
 * Queues events and hands a snapshot of the queue to `dispatchEvents`. The snapshot runs on the
 * Swing event thread with the no-argument constructor, or on a new daemon thread otherwise.
 * `dispatch` drains the queue, so each event is delivered in exactly one batch.
 */
package com.hp.clay;

import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

public abstract class EventDispatcher {
	
	private static final String NAME = "EventDispatchThread";

	private List events;
	private boolean dispatchInSwing;
	private ThreadGroup group;
	private String threadName;

	public EventDispatcher(String threadName) {
		super();
		this.dispatchInSwing = false;
		if (threadName == null)
			this.threadName = NAME;
		else
			this.threadName = threadName;
		events = new LinkedList();
		group = null;
	}
	
	public EventDispatcher() {
		super();
		this.dispatchInSwing = true;
		this.threadName = NAME;
		events = new LinkedList();
		group = null;
	}
	
	protected final boolean addEvent(Object event) {
		boolean add;
		synchronized (events) {
			// Records the thread group of the first event since the last dispatch; the dispatch
			// thread is then created in that group.
			getThreadGroup();
			add = events.add(event);
		}
		return add;
	}
	
	protected final void dispatch() {
		synchronized (events) {
			if (events.size() > 0) {
				// The copy goes to the dispatch task, so clearing `events` below does not empty
				// the list being delivered.
				List eventList = new LinkedList(events);
				DispatchRunnable dispatch = new DispatchRunnable(eventList);
				if (dispatchInSwing)
					SwingUtilities.invokeLater(dispatch);
				else {
					Thread dispatchThread = new Thread(group, dispatch,
							threadName);
					dispatchThread.setDaemon(true);
					dispatchThread.start();
				}
				events.clear();
				// Cleared so that the next batch takes the thread group of its own first caller.
				group = null;
			}
		}
	}
	
	public abstract void dispatchEvents(List events);
	
	private void getThreadGroup() {
		if (group == null)
			group = Thread.currentThread().getThreadGroup();
	}
	
	protected void handleEvent(Object event) {
		if (isRelevant(event))
			addEvent(event);
	}
	
	public boolean isRelevant(Object event) {
		return true;
	}
	
	private class DispatchRunnable implements Runnable {
		
		private List eventList;
		
		public DispatchRunnable(List eventList) {
			this.eventList = eventList;
		}
		
		public void run() {
			dispatchEvents(eventList);
		}
	}
}
