/*
 * Runs one ffmpeg audio conversion off the main thread and reports the result on screen.
 * onPreExecute shows a progress dialog. doInBackground builds the command from the settings stored
 * through P (bitrate, format and optional trim range), runs it through LoadJNI in the app files
 * folder, and records the output name in P.OUTPUT_FILE_NAME. onPostExecute closes the dialog and
 * reads the outcome from vk.log in that folder. On success it shows the share view and hides the
 * compress layout.
 */
package com.pelmetia.audiokit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TranscdingBackground  extends AsyncTask <String, Integer, Integer>  {

	/**
	 * The files directory with a trailing slash; the output file and vk.log both live here.
	 */
	private String workFolder = null;
	private String vkLogPath = null;
	ProgressDialog progressDialog;
	String commandStr;
	Activity _act;
	String _inputFilePath;
	private TextView _statusTextView;
	private View _shareView;
	private View _compressLayout;

	
	/**
	 * The input path comes from this constructor; doInBackground ignores its execute arguments.
	 */
	public TranscdingBackground(Activity act, String selectedPath, TextView statusTextView, View shareView, View compressLayout) {
		_act = act;
		_inputFilePath = selectedPath;
		
		// work folder
		workFolder = _act.getFilesDir().getAbsolutePath() + "/";
		vkLogPath = workFolder + "vk.log";
		
		_statusTextView = statusTextView;
		_shareView = shareView;
		_compressLayout = compressLayout;
	}
	
	@Override
	protected void onPreExecute() {

		progressDialog = new ProgressDialog(_act);
		progressDialog.setMessage(_act.getString(R.string.compression_in_progress));
		progressDialog.show();
	}

	@Override
	protected Integer doInBackground(String... paths) {
		Log.i(P.Tag, "doInBackground started...");

		// Removes any log from an earlier run first, so the status read in onPostExecute is not a
		// leftover one.
		boolean vkLogDelRes = GeneralUtils.deleteFileUtil(vkLogPath);
		Log.i(P.Tag, "vk deleted: " + vkLogDelRes);

		// wake lock
		PowerManager pm = (PowerManager) _act.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running during the conversion even if the screen turns
		// off.
		PowerManager.WakeLock _wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ffmpeg4android:wl");


		Log.d(P.Tag, "Acquire wake lock");
		_wl.acquire(10000); // 10 sec instead of timeout

		// The base command overwrites the output (-y), reads the input file, resamples to 44100 Hz
		// stereo, and applies the stored bitrate and format before the output path. The output is
		// named out.<format>, for example out.mp3 with the default format.
		String[] command = new String[15];
		command[0] = "ffmpeg";
        command[1] = "-y";
		command[2] = "-i";
        String outputFile = workFolder + "out." + P.getAudioType(_act.getApplicationContext());
        // The visualizer opens the file named here.
        P.OUTPUT_FILE_NAME = "out." + P.getAudioType(_act.getApplicationContext());
        command[3] = _inputFilePath;
        command[4] = "-strict";
        command[5] = "experimental";
        command[6] = "-ar";
        command[7] = "44100";
        command[8] = "-ac";
        command[9] = "2";
        command[10] = "-ab";
        command[11] = P.getCompressionLevel(_act.getApplicationContext());
		command[12] = "-f";
		command[13] = P.getAudioType(_act.getApplicationContext());
        command[14] = outputFile;

		// get the video start and end
		long videoStartTimeMS = P.getVideoStartTime(_act);
		long videoEndTimeMS = P.getVideoEndTime(_act);

		String startStr = null;
		String durationStr = null;
		// Trimming applies only when both stored times are set. For example, start 5000 and end
		// 20000 give -ss "00:00:05.000" and -t "00:00:15.000".
		if ((videoStartTimeMS == -1) || (videoEndTimeMS == -1)) {
			// no trim range set
		} else {
			startStr = P.convertTimeMSToString(videoStartTimeMS);
			durationStr = P.convertTimeMSToString(videoEndTimeMS - videoStartTimeMS);
			Log.d(P.Tag, "startStr: " + startStr + " durationStr: " + durationStr);
		}


		if (startStr != null) {
			// Each insert shifts later entries by one. Inserting in this order puts -ss and its
			// value right after "ffmpeg" and before -i, and -t with the duration right after the
			// input path. The command grows from 15 to 19 entries.
			final List<String> cmd = new ArrayList<>(Arrays.asList(command));
			cmd.add(1, "-ss");
			cmd.add(2, startStr);
			cmd.add(6, "-t");
			cmd.add(7, durationStr);
			String[] updatedCommand = new String[cmd.size()];
			// Convert list to array
			updatedCommand = cmd.toArray(updatedCommand);
			command = updatedCommand;
		}

		LoadJNI vk = new LoadJNI();
		try {

			// Errors are only logged, and the method returns 0 in every case, so success is judged
			// from the log in onPostExecute.
			vk.run(command, workFolder, _act);
            String mp4Path = workFolder + "out.mp4";
			GeneralUtils.checkIfFileExistAndNotEmpty(mp4Path);

		} catch (CommandValidationException e) {
			Log.e("ffmpeg4android", "vk run exception.", e);
		} catch (Throwable e) {
			Log.e("ffmpeg4android", "vk run exception.", e);
		}
		finally {
			// The 10-second timed lock may already have expired during a long conversion, so it is
			// released only if it is still held.
			if (_wl.isHeld())
				_wl.release();
			else{
				Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
			}		
		}
				
		Log.i("ffmpeg4android", "doInBackground finished");
		return 0;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onCancelled() {
		Log.i("ffmpeg4android", "onCancelled");
		super.onCancelled();
	}


	@Override
	protected void onPostExecute(Integer result) {
		Log.i(P.Tag, "onPostExecute");
		// onPostExecute runs on the main thread, which is what allows the dialog and views to be
		// touched here.
		progressDialog.dismiss();
		super.onPostExecute(result);
		
        String rc = GeneralUtils.getReturnCodeFromLog(vkLogPath);
        Log.i(P.Tag, "rc: " + rc);
        _statusTextView.setText(rc);
        
        // Only this exact status line counts as success; any other text read from the log shows
        // the failure message.
        if (rc.equals("Transcoding Status: Finished OK")) {
        	
        	_shareView.setVisibility(View.VISIBLE);
		 	_compressLayout.setVisibility(View.GONE);
        	
		 	_statusTextView.setText(_act.getString(R.string.status_ok));


        } else {
        	_statusTextView.setText(_act.getString(R.string.status_failed));
        }
        
 
	}

}
