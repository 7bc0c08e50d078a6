/*
 * Stand-in for the FFmpeg4Android library (not served by any registry): only what this app calls.
 * Thrown by LoadJNI.run for a command that can't be run.
 */
package com.netcompss.ffmpeg4android;

public class CommandValidationException extends Exception {

	public CommandValidationException(String message) {
		super(message);
	}
}
