/*
 * Stand-in for the FFmpeg4Android library (not served by any registry): only what this app calls.
 */
package com.netcompss.ffmpeg4android;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class GeneralUtils {

	private static final String TAG = "ffmpeg4android";
	private static final String STATUS_PREFIX = "Transcoding Status:";

	/**
	 * The host's ffmpeg needs no permission of its own: reading the input is covered by what
	 * P.requestPermissions asks for, so nothing more is requested here.
	 */
	public static void requestPermissions(Activity act) {
		Log.i(TAG, "no permissions needed beside the app's own");
	}

	/** Makes the work folder, the app's files dir, where ffmpeg runs and vk.log is written. */
	public static void setup(Activity act) {
		File workFolder = act.getFilesDir();
		Log.i(TAG, "work folder: " + workFolder + " ready: " + (workFolder.isDirectory() || workFolder.mkdirs()));
	}

	public static String getFileNameFromPath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static void listFilesInFolder(String folder) {
		String[] names = new File(folder).list();
		if (names != null) {
			for (String name : names) {
				Log.d(TAG, "file: " + name);
			}
		}
	}

	public static boolean deleteFileUtil(String path) {
		return new File(path).delete();
	}

	public static boolean checkIfFileExistAndNotEmpty(String path) {
		File file = new File(path);
		return file.isFile() && file.length() > 0;
	}

	/** The last status line of a vk.log, or a failure status when it has none. */
	public static String getReturnCodeFromLog(String logPath) {
		String status = STATUS_PREFIX + " Failed, no status in " + logPath;
		try {
			List<String> lines = Files.readAllLines(new File(logPath).toPath(), StandardCharsets.ISO_8859_1);
			for (String line : lines) {
				if (line.startsWith(STATUS_PREFIX)) {
					status = line;
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "can't read " + logPath, e);
		}
		return status;
	}
}
