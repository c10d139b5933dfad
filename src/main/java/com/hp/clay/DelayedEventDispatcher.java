/*
 * Collects relevant events and dispatches them as one batch once no new event has arrived for
 * `delay` ms, or once `maxDelay` ms have passed since the first event of the batch, whichever
 * comes first. `handleEvent` stamps the event time, starts a timer task if none is pending and
 * queues the event through `addEvent`. When `DelayedDispatch` fires, it either reschedules itself
 * for the time still remaining or calls `dispatch`. Event threads and the timer thread share the
 * timestamps and the `scheduled` flag, so both lock on the `timer` object. `stop` cancels the
 * timer and `start` replaces a stopped one.
 */
package com.hp.clay;

import java.util.Timer;
import java.util.TimerTask;

/**
 An event dispatcher that groups together events that arrive in close
 succession to each other.
 */
public abstract class DelayedEventDispatcher extends EventDispatcher {

	private long delay;

	private long maxDelay;

	/**
	 * True while a `DelayedDispatch` task is pending, so that a burst of events shares one task
	 * instead of starting one per event.
	 */
	private boolean scheduled;
	
	private long lastEventTimeStamp;
	
	/**
	 * Deadline of the current batch, set only by the event that starts it; a negative `maxDelay`
	 * disables it.
	 */
	private long maxDelayTimeStamp;
	
	private RestartableTimer timer;

	public DelayedEventDispatcher(long delay, long maxDelay) {
		initialize(delay, maxDelay);
	}

	public DelayedEventDispatcher(String threadName, long delay,
			long maxDelay) {
		super(threadName);
		initialize(delay, maxDelay);
	}

	protected void handleEvent(Object event) {
		long timeStamp = System.currentTimeMillis();
		if (isRelevant(event)) {
			synchronized (timer) {
				lastEventTimeStamp = timeStamp;
				if (!scheduled) {
					maxDelayTimeStamp = timeStamp + maxDelay;
					// `schedule` returns false while the timer is stopped, so the event is still
					// queued but nothing dispatches it until a later event arrives after `start`.
					scheduled = timer.schedule(new DelayedDispatch(), delay);
				}
				addEvent(event);
			}
		}
	}

	private void initialize(long delay, long maxDelay) {
		timer = new RestartableTimer();
		this.delay = delay;
		// A negative delay is clamped to 0, while a negative `maxDelay` is kept and means there is
		// no cap.
		if (this.delay < 0) {
			this.delay = 0;
		}
		this.maxDelay = maxDelay;
		// Example: delay 500 and maxDelay 200 give a delay of 200, so the first check never comes
		// after the deadline.
		if (this.maxDelay >= 0 && this.maxDelay < this.delay) {
			this.delay = this.maxDelay;
		}
		scheduled = false;
	}

	public void start() {
		timer.start();
	}

	public void stop() {
		synchronized (timer) {
			scheduled = false;
			timer.stop();
		}
	}
	
	public String toString() {
		String s;
		synchronized (timer) {
			s = "Dispatcher {Delay: " + delay + ", Max: " + maxDelay
					+ ", Stopped: " + timer.isStopped() + ", Scheduled: "
					+ scheduled + ", lastEvent: " + lastEventTimeStamp
					+ ", MaxTime: " + maxDelayTimeStamp + "}";
		}
		return s;
	}

	private class DelayedDispatch extends TimerTask {

		public void run() {
			synchronized (timer) {
				long currentTime = System.currentTimeMillis();
				long delayTimeStamp = lastEventTimeStamp + delay;
				// Example with delay 100: last event at 1000 and firing at 1050 gives a target of
				// 1100, so the task reschedules for 50 ms, unless the deadline of 1030 has already
				// passed, in which case it dispatches now.
				if (delayTimeStamp > currentTime
						&& (maxDelay < 0 || maxDelayTimeStamp > currentTime)) {
					long newDelay = delayTimeStamp - currentTime;
					long newMaxDelay = maxDelayTimeStamp - currentTime;
					// Waits no longer than the time left before the batch deadline.
					if (maxDelay >= 0 && newMaxDelay < newDelay)
						newDelay = newMaxDelay;
					scheduled = timer.schedule(new DelayedDispatch(), newDelay);
					return;
				}
				dispatch();
				scheduled = false;
			}
		}
	}
	
	/**
	 * `java.util.Timer` cannot be reused after `cancel`, so this wrapper makes a new daemon timer
	 * on `start`.
	 */
	private class RestartableTimer {

		private Timer timer;
		private volatile boolean stopped = false;
		
		public RestartableTimer() {
			timer = new Timer(true);
		}
		
		public synchronized boolean isStopped() {
			return stopped;
		}
		
		public synchronized boolean schedule(TimerTask task, long delay) {
			if (!stopped) {
				timer.schedule(task, delay);
				return true;
			}
			return false;
		}
		
		public synchronized void start() {
			if (stopped) {
				timer = new Timer(true);
				stopped = false;
			}
		}
		
		public synchronized void stop() {
			if (!stopped) {
				timer.cancel();
				timer = null;
				stopped = true;
			}
		}
	}
}
