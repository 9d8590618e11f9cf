/*
 * Installs a process-wide uncaught-exception handler that writes each crash's stack trace through
 * a DebugDumpOutputMethod, then passes the crash on to the handler installed before it. The
 * constructor sets a DebugFileDump and installs the handler at once; disableExceptionLogging
 * restores the earlier handler.
 */
package com.prisalor.debug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * @category Usage
 * 		DebugTools tools = new DebugTools();
 * **/

public class DebugTools {
	private DebugDumpOutputMethod outputMethod = null;

	private Thread.UncaughtExceptionHandler defaultHandler = null;
	
	public DebugTools() {
		setDumpOutputMethod(new DebugFileDump());
		enableExceptionLogging();
	}
	
	public void enableExceptionLogging() {
		// A non-null saved handler marks ours as installed, so repeated calls don't wrap it twice.
		if (defaultHandler == null) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.UncaughtExceptionHandler debugHandler = createExceptionHandler(defaultHandler);
			Thread.setDefaultUncaughtExceptionHandler(debugHandler);
		}
	}
	
	public void disableExceptionLogging() {
		if (defaultHandler != null) {
			// Puts back the handler saved when logging was enabled, even if another handler has
			// been installed since.
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
			defaultHandler = null;
		}
	}
	
	private Thread.UncaughtExceptionHandler createExceptionHandler(final Thread.UncaughtExceptionHandler slaveHandler) {
		return new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				if (outputMethod != null) {
					// Cloning gives a fresh writer for each crash; for DebugFileDump, only a clone
					// has a file-name format set.
					DebugDumpOutputMethod output = outputMethod.clone();
					output.output(formatDebugInfo(t, e)); 
				}
				// Delegating after the dump keeps the previous handler's behaviour once the file
				// is written.
				slaveHandler.uncaughtException(t, e);
			}
		};
	}
	
	private static String formatDebugInfo(Thread t, Throwable e) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		return stacktrace;
	}
	
	public void setDumpOutputMethod(DebugDumpOutputMethod outputMethod) {
		this.outputMethod = outputMethod;
	}
}
