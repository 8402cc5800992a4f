/*
 * Stand-in for the MjSip stack's org.zoolu.tools.Log, which no registry serves: appends the
 * lines at or below its level to one file.
 */
package org.zoolu.tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
	private final PrintWriter out;
	private final int level;

	public Log(String file_name, int level) throws IOException {
		this.out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file_name, true), StandardCharsets.UTF_8), true);
		this.level = level;
	}

	public synchronized void println(String message, int level) {
		if (level <= this.level) {
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message);
		}
	}
}
