/*
 * Stand-in for the MjSip stack's org.zoolu.tools.Timer, which no registry serves: a one-shot
 * timer that calls its listener on the stack's timer thread.
 */
package org.zoolu.tools;

import java.util.TimerTask;

public class Timer {
	private static final java.util.Timer THREAD = new java.util.Timer("SipStack-timer", true);

	private final long time;
	private final TimerListener listener;
	private TimerTask task;

	/** time in milliseconds */
	public Timer(long time, TimerListener listener) {
		this.time = time;
		this.listener = listener;
	}

	public synchronized void start() {
		task = new TimerTask() {
			@Override
			public void run() {
				try {
					listener.onTimeout(Timer.this);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		};
		THREAD.schedule(task, time);
	}

	public synchronized void halt() {
		if (task != null) task.cancel();
	}
}
