/*
 * Wraps android.util.Log so every message goes out under one tag, prefixed with the calling thread
 * id, line number, simple class name and method name. Each level method checks the constant
 * LOG_FLAG and routes its text through buildMessage.
 */
package com.valmetra.common.util;

public class Log {

	protected static final String TAG = "BEACON_LOG_TAG";
	private static final boolean LOG_FLAG = true;

	public static void v(String msg) {
		if (LOG_FLAG)
			android.util.Log.v(TAG, buildMessage(msg));
	}

	public static void v(String msg, Throwable thr) {
		if (LOG_FLAG)
			android.util.Log.v(TAG, buildMessage(msg), thr);
	}

	public static void d(String msg) {
		if (LOG_FLAG)
			android.util.Log.d(TAG, buildMessage(msg));
	}

	public static void d(String msg, Throwable thr) {
		if (LOG_FLAG)
			android.util.Log.d(TAG, buildMessage(msg), thr);
	}

	public static void i(String msg) {
		if (LOG_FLAG)
			android.util.Log.i(TAG, buildMessage(msg));
	}

	public static void i(String msg, Throwable thr) {
		if (LOG_FLAG)
			android.util.Log.i(TAG, buildMessage(msg), thr);
	}

	public static void e(String msg) {
		if (LOG_FLAG)
			android.util.Log.e(TAG, buildMessage(msg));
	}

	public static void w(String msg) {
		if (LOG_FLAG)
			android.util.Log.w(TAG, buildMessage(msg));
	}

	public static void w(String msg, Throwable thr) {
		if (LOG_FLAG)
			android.util.Log.w(TAG, buildMessage(msg), thr);
	}

	public static void w(Throwable thr) {
		if (LOG_FLAG)
			android.util.Log.w(TAG, buildMessage(""), thr);
	}

	public static void e(String msg, Throwable thr) {
		if (LOG_FLAG)
			android.util.Log.e(TAG, buildMessage(msg), thr);
	}

	protected static String buildMessage(String msg) {
		Throwable throwable = new Throwable().fillInStackTrace();
		// Frame 0 is buildMessage, 1 is the public Log method and 2 is whoever called it, so
		// buildMessage must be called directly from those methods or the wrong frame is reported.
		// Example output: Tid[12]LineNumber[40] MainActivity.onCreate(): >>>   hi
		StackTraceElement caller = throwable.getStackTrace()[2];
		String tid = String.format("Tid[%s]", Thread.currentThread().getId());
		String lineNumber = String.format("LineNumber[%d] ",
				caller.getLineNumber());
		return tid + lineNumber + getSimpleClassName(caller.getClassName())
				+ "." + caller.getMethodName() + "(): >>>   " + msg;
	}

	private static String getSimpleClassName(String className) {

		int index = className.lastIndexOf(".");
		// no package part: return the whole name
		if ((index <= 0) && (className.length() >= (index + 1))) {
			return className;
		}

		// For com.a.Outer$Inner this yields Outer$Inner; a name without a dot gives index -1 and
		// returns whole above.
		return className.substring(index + 1);
	}

}
