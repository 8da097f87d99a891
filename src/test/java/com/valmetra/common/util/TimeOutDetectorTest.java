package com.valmetra.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class TimeOutDetectorTest {

	@Test
	public void firesOnceAndNotAtAllOnceUnregistered() throws InterruptedException {
		final AtomicInteger fired = new AtomicInteger();
		TimeOutDetector.ITimeOutListener listener = new TimeOutDetector.ITimeOutListener() {
			@Override
			public void onTimeOut() {
				fired.incrementAndGet();
			}
		};
		TimeOutDetector detector = new TimeOutDetector();
		detector.registerTimeOutListener(listener, 1);
		Thread.sleep(2500);
		assertEquals(1, fired.get());

		detector.registerTimeOutListener(listener, 1);
		detector.unregisterTimeOutListener(listener);
		Thread.sleep(1500);
		assertEquals(1, fired.get());
	}
}
