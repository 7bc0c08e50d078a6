/*
 * Stand-in for the FFmpeg4Android library (not served by any registry): only what this app calls.
 * Instead of the library's native ffmpeg it hands the command to the host's ffmpeg (Debian's).
 */
package com.netcompss.loader;

import android.content.Context;

import com.netcompss.ffmpeg4android.CommandValidationException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class LoadJNI {

	/**
	 * Runs the ffmpeg command in workFolder. vk.log there gets the command, ffmpeg's output and
	 * last the status line that GeneralUtils.getReturnCodeFromLog reads back.
	 */
	public void run(String[] command, String workFolder, Context ctx) throws CommandValidationException {
		if (command == null || command.length == 0 || !"ffmpeg".equals(command[0])) {
			throw new CommandValidationException("not an ffmpeg command");
		}
		for (String arg : command) {
			if (arg == null) {
				throw new CommandValidationException("command has an empty argument");
			}
		}
		File log = new File(workFolder, "vk.log");
		String status;
		try {
			try (Writer w = new FileWriter(log)) {
				w.write("command: " + String.join(" ", command) + "\n");
			}
			Process p = new ProcessBuilder(command).directory(new File(workFolder)).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
			p.getOutputStream().close();
			int exitCode = p.waitFor();
			status = exitCode == 0 ? "Finished OK" : "Failed, ffmpeg exit code " + exitCode;
		} catch (IOException | InterruptedException e) {
			status = "Failed, " + e;
		}
		try (Writer w = new FileWriter(log, true)) {
			w.write("\nTranscoding Status: " + status + "\n");
		} catch (IOException e) {
			// The status line is missing then, which getReturnCodeFromLog reports as a failure.
		}
	}
}
