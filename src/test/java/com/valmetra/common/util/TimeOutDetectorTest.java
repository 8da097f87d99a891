/*
 * Checks TimeOutDetector with real sleeps. A one-second timeout must fire exactly once, on a
 * thread that then ends. Registering the same listener again must replace the pending timeout, and
 * unregistering must cancel it.
 */
package com.valmetra.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class TimeOutDetectorTest {

	@Test
	public void firesOnceAndNotAtAllOnceReplacedOrUnregistered() throws InterruptedException {
		final AtomicInteger fired = new AtomicInteger();
		final Thread[] firedOn = new Thread[1];
		TimeOutDetector.ITimeOutListener listener = new TimeOutDetector.ITimeOutListener() {
			@Override
			public void onTimeOut() {
				fired.incrementAndGet();
				firedOn[0] = Thread.currentThread();
			}
		};
		TimeOutDetector detector = new TimeOutDetector();
		detector.registerTimeOutListener(listener, 1);
		// 2.5 s leaves slack after the one-second timeout, and is still short enough to show there
		// is no second firing.
		Thread.sleep(2500);
		assertEquals(1, fired.get());
		firedOn[0].join(1000);
		assertFalse(firedOn[0].isAlive());

		// registering again replaces the pending timeout
		detector.registerTimeOutListener(listener, 1);
		detector.registerTimeOutListener(listener, 2);
		// At 1.5 s the replaced one-second timeout would already have fired; only the two-second
		// one fires, by 2.5 s.
		Thread.sleep(1500);
		assertEquals(1, fired.get());
		Thread.sleep(1000);
		assertEquals(2, fired.get());

		detector.registerTimeOutListener(listener, 1);
		detector.unregisterTimeOutListener(listener);
		Thread.sleep(1500);
		assertEquals(2, fired.get());
	}
}
