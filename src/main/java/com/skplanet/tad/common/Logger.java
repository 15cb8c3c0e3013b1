/*
 * Gates all debug output on one static flag that starts false and is set true only when the
 * device's secure setting anr_show_background is above zero; init and setContext both just run
 * that check. The level methods from trace to error go through print, which also requires the
 * priority to reach logLevel and uses one tag. The log* methods check the flag alone and pick
 * their own tags. Nothing here sets the flag back to false, so once on it stays on.
 */
package com.skplanet.tad.common;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.skplanet.tad.content.SaidBundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

	/**
	 * Read by every output method; while it is false every call is a no-op.
	 */
	private static boolean debugEnabled = false;
	/**
	 * The lowest android.util.Log priority that the level methods below print; the log* methods
	 * check debugEnabled alone.
	 */
	private static int logLevel = 4;

	public static void init(Context context) {
		enableDebugForAnrSetting(context);
	}

	public static void setContext(Context context) {
		enableDebugForAnrSetting(context);
	}

	/**
	 * Takes an android.util.Log priority; for example, setLevel(Log.VERBOSE), value 2, lets trace
	 * and debug through print.
	 */
	public static void setLevel(int level) {
		logLevel = level;
	}

	/**
	 * Both checks must pass: with the default level 4 (Log.INFO), debug at priority 3 is dropped
	 * while warn at 5 is printed.
	 */
	private static void print(int priority, String message) {
		if (debugEnabled && priority >= logLevel) {
			Log.println(priority, "DawinClick", message);
		}
	}

	public static void trace(String message) {
		print(Log.VERBOSE, message);
	}

	public static void verbose(String message) {
		print(Log.VERBOSE, message);
	}

	public static void debug(String message) {
		print(Log.DEBUG, message);
	}

	public static void info(String message) {
		print(Log.INFO, message);
	}

	public static void log(String message) {
		print(Log.INFO, message);
	}

	public static void log(String apiName, String message) {
		print(Log.INFO, "[" + apiName + "] " + message);
	}

	public static void warn(String message) {
		print(Log.WARN, message);
	}

	public static void warning(String message) {
		print(Log.WARN, message);
	}

	public static void error(String message) {
		print(Log.ERROR, message);
	}

	public static void error(String message, Throwable t) {
		// String concatenation prints t through toString, so a null t shows as null instead of
		// throwing.
		print(Log.ERROR, message + ", exception > " + t);
	}

	public static void logInfo(String message) {
		if (debugEnabled) {
			Log.i("DawinClick", message);
		}
	}

	public static void logDebug(String message) {
		if (debugEnabled) {
			Log.d("DawinClick_Debug", message);
		}
	}

	public static void logMraidApi(String apiName, String message) {
		if (debugEnabled) {
			Log.v("DawinClick", "[MRAID API]" + apiName + "() called. "
					+ message);
		}
	}

	public static void logTagged(String tag, String message) {
		if (debugEnabled) {
			Log.d("DawinClick_Debug", "[" + tag + "]" + message);
		}
	}

	public static void logException(String message, Throwable ex) {
		if (debugEnabled) {
			// Logs only the exception's message, not its stack trace; a null ex throws
			// NullPointerException, but only while debugging is on.
			Log.w("DawinClick_Debug", message + ", exception > "
					+ ex.getMessage());
		}
	}
	
	public static void logDebugMessage(String message) {
		if (debugEnabled) {
	        Log.d("DawinClick_Debug", message);
		}
	}
	
	// Policy 테스트를 위한 로그
	public static void logPolicyDebug(String message)  {
		if (debugEnabled) {
			Log.d("DawinClick_Debug_Policy", message);
		}
	}
	
	public static void logPolicyInfo(String message)  {
		if (debugEnabled) {
			Log.i("DawinClick_Debug_Policy", message);
		}
	}
	
	public static void logPolicyWarning(String message)  {
		if (debugEnabled) {
			Log.w("DawinClick_Debug_Policy", message);
		}
	}
	
	public static void logPolicyError(String message)  {
		if (debugEnabled) {
			Log.e("DawinClick_Debug_Policy", message);
		}
	}
	
	public static void logSaidBundle(String label, SaidBundle bundle) {
		if (debugEnabled) {
			// A new formatter is built on each call, so no SimpleDateFormat is shared between
			// threads; the timestamp is read as epoch milliseconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
	        Log.d("DawinClick_Debug", label + ", Time : " + sdf.format(new Date(bundle.timestamp)) + ", id : " + bundle.said);
		}
	}
	
	// Turns logging on when the secure setting "anr_show_background" is enabled.
	public static void enableDebugForAnrSetting(Context context) {
		try {
			// The default 0 covers devices without this setting; a failed lookup is printed and
			// leaves the flag as it was.
			int setting = Settings.Secure.getInt(context.getContentResolver(), "anr_show_background", 0);

			if (setting > 0) {
				debugEnabled = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
