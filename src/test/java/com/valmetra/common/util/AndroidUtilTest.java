/*
 * Robolectric tests for two utilities. SharePreferenceUtil must keep a flag across separate
 * instances built on the same application. Log must prefix each message with the thread id, the
 * line number and the calling class and method.
 */
package com.valmetra.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {

	@Test
	public void sharePreferenceKeepsReadsAndRemovesAFlag() {
		// A separate instance writes the flag, so the read that follows shows the value reached
		// storage and not just a field.
		new SharePreferenceUtil(RuntimeEnvironment.getApplication()).setSelected("filter", true);
		SharePreferenceUtil util = new SharePreferenceUtil(RuntimeEnvironment.getApplication());
		assertTrue(util.isSelected("filter"));
		util.removeKey("filter");
		assertFalse(util.isSelected("filter"));
	}

	@Test
	public void logPrefixNamesTheCallingClassAndMethod() {
		Log.w("hello");
		String message = ShadowLog.getLogsForTag(Log.TAG).get(0).msg;
		assertTrue(message, message.matches(
				"Tid\\[\\d+\\]LineNumber\\[\\d+\\] AndroidUtilTest"
						+ "\\.logPrefixNamesTheCallingClassAndMethod\\(\\): >>>   hello"));
	}
}
