/*
 * Checks that with SI_LOGLEVEL set to error, a warning is suppressed while an error is printed
 * with the [E] prefix.
 */
package com.callelia.util.SocketInvoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The build runs the tests with SI_LOGLEVEL=error (see pom.xml).
 */
public class LogUtilTest {

	@Test
	public void logLevelFromEnvironmentChoosesWhatIsPrinted() {
		assertEquals("error", System.getenv("SI_LOGLEVEL"));
		PrintStream out = System.out;
		PrintStream err = System.err;
		// Both standard streams write into one buffer, so the check holds whichever stream LogUtil
		// prints to; the finally block restores them.
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(captured, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			LogUtil.l(LogUtil.LogLevel.Waring, "quiet");
			LogUtil.l(LogUtil.LogLevel.Error, "loud");
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertFalse(captured.toString().contains("quiet"));
		assertTrue(captured.toString().contains("[E]loud"));
	}
}
