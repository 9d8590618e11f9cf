/*
 * Destination for crash text; clone() supplies a fresh instance for each dump.
 */
package com.prisalor.debug;

public interface DebugDumpOutputMethod { 
	public void output(String data);
	public DebugDumpOutputMethod clone(); 
}
