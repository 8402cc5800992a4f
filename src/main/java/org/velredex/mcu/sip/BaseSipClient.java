package org.velredex.mcu.sip;

import org.zoolu.tools.ExceptionPrinter;
import org.zoolu.tools.Log;

public class BaseSipClient {

	/** Log */
	Log log;

	/** Log offset */
	static final int LOG_OFFSET = 0;

	/** Creates a new BaseSipClient. */
	public BaseSipClient() {
	}

	protected void printLog(String str) {
		printLog(str, 1);
	}

	/**
	 * Goes to the MjSip log at LOG_OFFSET plus level when a log is set; otherwise it goes to
	 * standard output and level is ignored.
	 */
	protected void printLog(String str, int level) {
		if (log != null) {
			log.println(str, LOG_OFFSET + level);
		} else {
			System.out.println(str);
		}

	}

	/** Prints the StackTrace of an exception */
	protected final void printException(Exception e, int level) {
		printLog("Exception: " + ExceptionPrinter.getStackTraceOf(e), level);
	}

}
