/*
 * Writes crash text to a new time-stamped file in the root of external storage. Only instances
 * returned by clone() have a file-name format; a plain new DebugFileDump() writes nothing, because
 * output skips when the format is null.
 */
package com.prisalor.debug;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DebugFileDump implements DebugDumpOutputMethod {
	private static final String DEFAULT_NAME_FORMAT = "App-%s.crash.info"; 
	/**
	 * k is the hour from 1 to 24, and minutes and seconds are not zero-padded, so stamps vary in
	 * length.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy-k.m.s");
	private String fileNameFormat;
	
	
	@Override
	public DebugDumpOutputMethod clone() {
		DebugFileDump fileDumpMethod = new DebugFileDump();
		fileDumpMethod.setFileNameFormat(DEFAULT_NAME_FORMAT);
		return fileDumpMethod; 
	}
	
	private void setFileNameFormat(String fileNameFormat) {
		this.fileNameFormat = fileNameFormat;
	}
	
	private String getMemoryCardPath() {
		File externalStorageDirectory = Environment.getExternalStorageDirectory();
		
		// Falls back to the filesystem root when no external storage directory is returned.
		return externalStorageDirectory == null ? "/" : externalStorageDirectory.getAbsolutePath() + "/";
	}
	
	private String formatFileName() {
		Date currentDate = Calendar.getInstance().getTime();
		String date = dateFormat.format(currentDate);
		
		// Fills the single %s of DEFAULT_NAME_FORMAT with the time stamp.
		return String.format(fileNameFormat, date);
	}

	@Override
	public void output(String data) {
		// Any failure, such as unwritable storage, is printed and swallowed so that crash handling
		// continues.
		try {
			if (fileNameFormat != null) {
				String fullFilePath = getMemoryCardPath() + formatFileName();
				OutputStream out = new FileOutputStream(fullFilePath);
				if (out != null) {
					try {
						out.write(data.getBytes());
					} finally {
						out.close();
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace(); 
		}
	}
}
