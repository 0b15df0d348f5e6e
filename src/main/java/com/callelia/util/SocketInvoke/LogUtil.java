/*
 * Reads the minimum level from SI_LOGLEVEL once at class load, then prints each message at or
 * above it with a timestamp, the caller's frame and the level's initial.
 */
package com.callelia.util.SocketInvoke;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class LogUtil {
	public static enum LogLevel {
		Verbose,
		Info,
		Waring,
		Error;
	}

	private static LogLevel loglevel;
	static {
		// Matching is trimmed and case-insensitive; a missing or unrecognized value means Waring.
		String loglevelStr = System.getenv("SI_LOGLEVEL");
		if (loglevelStr == null) {
			loglevel = LogLevel.Waring;
		} else {
			switch (loglevelStr.toLowerCase().trim()) {
			case "v":
			case "verbose":
				loglevel = LogLevel.Verbose;
				break;
			case "i":
			case "info":
				loglevel = LogLevel.Info;
				break;
			case "w":
			case "warn":
			case "warning":
				loglevel = LogLevel.Waring;
				break;
			case "e":
			case "err":
			case "error":
				loglevel = LogLevel.Error;
				break;
			default:
				loglevel = LogLevel.Waring;
				break;
			}
		}
	}

	private final static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.HHmmss.SSS");

	/**
	 * Synchronizing also serializes use of the shared SimpleDateFormat. trace[2] is the caller of
	 * l, with its package shown as SocketInvoke, and Error goes to stderr.
	 */
	public static synchronized void l(LogLevel level, String info) {
		if (loglevel.ordinal() <= level.ordinal()) {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			PrintStream output = level.equals(LogLevel.Error) ? System.err : System.out;
			output.println(dateFormatter.format(new Date()) + ":" + trace[2].toString().replace(LogLevel.class.getPackage().getName(), "SocketInvoke") + "["
					+ level.toString().substring(0, 1) + "]" + info);
		}
	}
}
