/*
 * Stand-in for the MjSip stack's org.zoolu.tools.ExceptionPrinter, which no registry serves.
 */
package org.zoolu.tools;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionPrinter {

	public static String getStackTraceOf(Exception e) {
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
