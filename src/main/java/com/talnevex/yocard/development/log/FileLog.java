/*
 * Appends debug text lines to files on the device and does nothing when Config reports a release
 * build. The two-argument appendLog does all the writing, and the one-argument form sends text to
 * a default file. writeToLogString writes an iBeacon Region as a framed block, with a timestamp
 * from getCurrentTime.
 */
package com.talnevex.yocard.development.log;

import com.talnevex.yocard.Config;
import com.radiusnetworks.ibeacon.Region;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLog {
	
	 public static final String BLE_SERVICE_LOG_FILE_NAME = "sdcard/yoCard_BLE_service_Log.txt";
	
	 public static final String BLE_SERVICE_LIFE_LOG_FILE_NAME = "sdcard/yoCard_BLE_life_service_Log.txt";
	 
	public static void appendLog(String text) {
		appendLog(text, "sdcard/yoCard_Log.txt");
	}
	
	
	/**
	 * Each call opens the file in append mode, writes the text and a line separator, then closes
	 * it, so no writer stays open between calls; null text is dropped.
	 */
	public static void appendLog(String text, String filename) {
		if (Config.isRelease() || text == null) {
			return;
		}
		File logFile = new File(filename);
		if (!logFile.exists()) {
			// A failure to create the file is only printed; the write below still runs and may
			// fail on its own.
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.append(text);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void writeToLogString(Region region, String whereFrom){
		
		if (Config.isRelease() || region == null || whereFrom == null) {
			return;
		}
		
		// Eight appendLog calls, each reopening the file, produce one block framed by the ~ header
		// line and the /~ footer line.
		appendLog("Region ~~~~~~~~~~~~~~~~~~~~~~", BLE_SERVICE_LOG_FILE_NAME);
		appendLog("date: " + getCurrentTime(), BLE_SERVICE_LOG_FILE_NAME);
		appendLog("fromMethod: " + whereFrom, BLE_SERVICE_LOG_FILE_NAME);
		
		appendLog("major: " + region.getMajor(), BLE_SERVICE_LOG_FILE_NAME);
		appendLog("minor: " + region.getMinor(), BLE_SERVICE_LOG_FILE_NAME);
		appendLog("proximityUuid: " + region.getProximityUuid(), BLE_SERVICE_LOG_FILE_NAME);
		appendLog("uniqueId: " + region.getUniqueId(), BLE_SERVICE_LOG_FILE_NAME);
		
		appendLog("/~~~~~~~~~~~~~~~~~~~~~~", BLE_SERVICE_LOG_FILE_NAME);
	
	}
	
	
	public static String getCurrentTime(){
	
		// Day-month-year, then the 12-hour clock hour (hh), minutes, seconds and milliseconds; a
		// new formatter per call means no SimpleDateFormat instance is shared.
		final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss:SS");
		Date date = new Date();
		
		return DATE_FORMAT.format(date);
	}


}
