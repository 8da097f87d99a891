/*
 * Fires a listener once after a delay, on a fresh single-thread scheduler per registration.
 * Registering first cancels any earlier timeout, so the new listener replaces the old one.
 */
package com.valmetra.common.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 
 * a detector to notify when timeout
 * 
 */
public class TimeOutDetector implements Runnable {
	private ScheduledExecutorService mScheduledExecutorService;

	private volatile boolean running = false;

	private volatile ITimeOutListener mITimeOutListener;

	public interface ITimeOutListener {
		public void onTimeOut();
	}

	@Override
	public void run() {
		// Copied to a local so a concurrent unregister cannot null the field between the check and
		// the call.
		ITimeOutListener listener = mITimeOutListener;
		if (running && listener != null) {
			listener.onTimeOut();
		}
	}

	public void registerTimeOutListener(ITimeOutListener listener, int second) {
		unregisterTimeOutListener(mITimeOutListener);
		mITimeOutListener = listener;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		running = true;
		// A delay of zero runs the callback at once, on the scheduler thread rather than the
		// caller's.
		mScheduledExecutorService
				.schedule(this, second, TimeUnit.SECONDS);
		// the pending timeout still fires; the thread ends after it
		mScheduledExecutorService.shutdown();
	}

	public void unregisterTimeOutListener(ITimeOutListener listener) {
		// Drops whatever listener is current; shutdownNow cancels the delayed task, and clearing
		// running makes a run that has not yet checked it do nothing.
		mITimeOutListener = null;
		running = false;
		if (mScheduledExecutorService != null) {
			mScheduledExecutorService.shutdownNow();
		}
		mScheduledExecutorService = null;
	}

}
