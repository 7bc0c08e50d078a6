/*
 * Tests MainActivity and ShareAct under Robolectric against real ffmpeg and ffprobe on the host,
 * and holds static helpers that AudioPlayerActivityTest imports. launchApp starts the app as the
 * launcher would, pick answers the select button through a registered picker, and share builds
 * ACTION_SEND intents; pickedFile chains launchApp, makeAudio and pick. convert runs the
 * background conversion to completion, after which probe checks the written file with ffprobe.
 * Each input is made fresh by makeAudio in its own temp folder, outside the app's data dir.
 */
package com.pelmetia.audiokit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The README's start command: MainActivity as Android's launcher starts it. */
	@Test
	public void launch() throws Exception {
		MainActivity act = launchApp();
		assertTrue(act.getSupportActionBar().getCustomView() instanceof TextView);
		assertEquals(View.VISIBLE, act.findViewById(R.id.selectFileButton).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.compressLayout).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.shareLayout).getVisibility());
		assertEquals(0, shadowOf(act).getLastRequestedPermission().requestCode);
		// The toolbar menu appears only once queued main-thread work runs, so the looper is idled
		// before looking for the about item.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((Toolbar) act.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_about));
		assertTrue(act.getFilesDir().isDirectory());
	}

	/** The select button, with no picker first, then a URI that has no file path. */
	@Test
	public void pickFile() throws Exception {
		MainActivity act = launchApp();
		// No activity answers ACTION_GET_CONTENT yet, so nothing is started and only the log line
		// shows the attempt.
		act.findViewById(R.id.selectFileButton).performClick();
		assertNull(shadowOf(act).getNextStartedActivity());
		assertTrue(ShadowLog.getLogsForTag(P.Tag).stream().anyMatch(l -> l.msg.equals("No Selector")));

		// An unknown content authority and a file in the app's own data dir both give no usable
		// location: each shows a toast, and the compress controls stay hidden.
		for (Uri uri : new Uri[] {Uri.parse("content://nowhere/audio/1"), Uri.fromFile(ownFile())}) {
			Intent picked = pick(act, uri);
			assertEquals(Intent.ACTION_GET_CONTENT, picked.getAction());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't get file location"));
			assertEquals(View.GONE, act.findViewById(R.id.compressLayout).getVisibility());
		}
		assertTrue(!new File(act.getFilesDir(), "own.wav").exists());

		// A file outside the data dir is copied into the files dir under its own name.
		pick(act, Uri.fromFile(makeAudio("picked.wav", 1)));
		assertTrue(new File(act.getFilesDir(), "picked.wav").isFile());
		assertEquals("Got file: picked.wav", text(act, R.id.statusTextView));
		assertEquals(View.VISIBLE, act.findViewById(R.id.compressLayout).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.selectFileButton).getVisibility());
	}

	/** A shared file is taken once per share; a path inside the app's data dir is dropped. */
	@Test
	public void receiveShare() throws Exception {
		ActivityController<MainActivity> shared = Robolectric.buildActivity(MainActivity.class, share(makeAudio("shared in.wav", 1))).setup();
		MainActivity act = shared.get();
		File copy = new File(act.getFilesDir(), "shared in.wav");
		// Deleting the copy and then cycling through pause and resume shows that the share is not
		// taken again on resume.
		assertTrue(copy.delete());
		shared.pause().resume();
		assertTrue(!copy.exists());
		assertEquals("Got file: shared in.wav", text(act, R.id.statusTextView));
		assertEquals(View.VISIBLE, act.findViewById(R.id.compressLayout).getVisibility());

		File own = ownFile();
		// The "files" provider answers with the URI path, so this content URI resolves to the own
		// file's path and must be dropped just like the file URI.
		Robolectric.buildContentProvider(PTest.DataProvider.class).create("files");
		for (Uri uri : new Uri[] {Uri.fromFile(own), Uri.parse("content://files" + own.getPath())}) {
			act = Robolectric.buildActivity(MainActivity.class, share(uri)).setup().get();
			assertEquals("", text(act, R.id.statusTextView));
			assertEquals(View.GONE, act.findViewById(R.id.compressLayout).getVisibility());
		}
		assertTrue(!new File(act.getFilesDir(), "own.wav").exists());
	}

	/** A file in the app's own data dir, outside the work folder. */
	static File ownFile() throws Exception {
		File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "own.wav");
		// The file must exist for the pick and share checks; its content is a single byte, not
		// audio.
		Files.write(own.toPath(), new byte[] {1});
		return own;
	}

	/** Every output type is a format that ffmpeg writes under that name. */
	@Test
	public void outputFormats() throws Exception {
		Uri input = Uri.fromFile(makeAudio("formats.wav", 1));
		MainActivity act = launchApp();
		String[] types = act.getResources().getStringArray(R.array.audio_types_vals_array_entries);
		Spinner spinner = act.findViewById(R.id.audioTypeSpinner);
		assertEquals(types.length, spinner.getCount());
		for (int i = 0; i < types.length; i++) {
			// Reset brings back the start state before each pick, the same as after launch.
			shadowOf(act).clickMenuItem(R.id.action_reset);
			pick(act, input);
			shadowOf(Looper.getMainLooper()).idle();
			spinner.setSelection(i);
			// Idling lets the spinner's selection reach P before the conversion reads it.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(types[i], P.getAudioType(act));
			convert(act);
			assertEquals(act.getString(R.string.status_ok), text(act, R.id.statusTextView));
			// ffprobe's format name must equal the entry, which also serves as the output's
			// extension, so out.mp3 is probed as mp3.
			assertEquals(types[i], probe(new File(act.getFilesDir(), "out." + types[i]), "format=format_name"));
		}
	}

	/** The compression bar starts at the medium level of the "128k" default. */
	@Test
	public void compressionLevels() throws Exception {
		MainActivity act = pickedFile("levels.wav", 1);
		SeekBar seekBar = act.findViewById(R.id.seekBar);
		String[] levels = act.getResources().getStringArray(R.array.audio_comp_vals_array_entries);
		// A max of length - 1 makes every progress value an index into the levels array.
		assertEquals(levels.length - 1, seekBar.getMax());
		assertEquals("128k", levels[seekBar.getProgress()]);
		assertEquals("128k", P.getCompressionLevel(act));
		int[] labels = {R.string.min_compression, R.string.medium_compression, R.string.max_compression};
		// Progress starts at 1 and is set last, after 2, because setting the current value fires
		// no change and would leave the label untested.
		for (int progress : new int[] {0, 2, 1}) {
			seekBar.setProgress(progress);
			assertEquals(levels[progress], P.getCompressionLevel(act));
			assertEquals(act.getString(labels[progress]), text(act, R.id.seekBarText));
		}
	}

	/** A conversion at the chosen bitrate, then a run that ffmpeg fails. */
	@Test
	public void convertFile() throws Exception {
		MainActivity act = pickedFile("convert.wav", 2);
		((SeekBar) act.findViewById(R.id.seekBar)).setProgress(2);
		convert(act);
		assertEquals(act.getString(R.string.status_ok), text(act, R.id.statusTextView));
		assertEquals(View.VISIBLE, act.findViewById(R.id.shareLayout).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.compressLayout).getVisibility());
		// Progress 2, the max compression label, gives a stream of 64000 bit/s.
		assertEquals("64000", probe(new File(act.getFilesDir(), "out.mp3"), "stream=bit_rate"));

		// Text named .mp3 passes the share step but makes ffmpeg fail, so the status reads failed
		// and no share controls appear.
		File notAudio = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.mp3");
		Files.writeString(notAudio.toPath(), "not audio");
		act = Robolectric.buildActivity(MainActivity.class, share(notAudio)).setup().get();
		convert(act);
		assertEquals(act.getString(R.string.status_failed), text(act, R.id.statusTextView));
		assertEquals(View.GONE, act.findViewById(R.id.shareLayout).getVisibility());
	}

	/** The share button offers the result through the FileProvider. */
	@Test
	public void shareResult() throws Exception {
		MainActivity act = pickedFile("toshare.wav", 1);
		convert(act);
		act.findViewById(R.id.shareButton).performClick();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("audio/*", send.getType());
		// The URI is built from the FileProvider authority and "work", the name under which the
		// files dir is shared.
		assertEquals(Uri.parse("content://com.pelmetia.audiokit.fileprovider/work/out.mp3"),
				send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
		// Without the read grant, the receiving app could not open the content URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	/** The reset and about menu items. */
	@Test
	public void resetAndAbout() throws Exception {
		MainActivity act = pickedFile("reset.wav", 1);
		shadowOf(act).clickMenuItem(R.id.action_reset);
		assertEquals(View.VISIBLE, act.findViewById(R.id.selectFileButton).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.compressLayout).getVisibility());
		assertEquals("", text(act, R.id.statusTextView));

		shadowOf(act).clickMenuItem(R.id.action_about);
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("About", shadowOf(about).getTitle().toString());
		assertEquals("\nAudioKit\nCreator: Netcomps\nVersion: 1.0\n\n", shadowOf(about).getMessage().toString());
	}

	/** ShareAct logs the shared file's path. */
	@Test
	public void shareToShareAct() throws Exception {
		File file = makeAudio("for share act.wav", 1);
		Robolectric.buildActivity(ShareAct.class, share(file)).setup();
		// No provider serves this authority, so ShareAct logs the failure instead of a path.
		Robolectric.buildActivity(ShareAct.class, share(Uri.parse("content://nowhere/2"))).setup();
		String logs = ShadowLog.getLogsForTag(P.Tag).toString();
		assertTrue(logs.contains("path: " + file.getPath()));
		assertTrue(logs.contains("Fail to get sharePath"));
	}

	static MainActivity launchApp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher activity is taken from the manifest and cast, so the tests fail if it stops
		// being MainActivity.
		Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		MainActivity act = (MainActivity) Robolectric.buildActivity(cls, launcher).setup().get();
		// Clearing what the launch started leaves getNextStartedActivity with only the intents a
		// test itself triggers.
		shadowOf(act).clearNextStartedActivities();
		return act;
	}

	/** Answers the select button's request with this URI, through an installed picker. */
	static Intent pick(MainActivity act, Uri uri) throws Exception {
		ComponentName picker = new ComponentName("com.example.files", "Picker");
		IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("audio/*");
		shadowOf(act.getPackageManager()).addActivityIfNotPresent(picker);
		shadowOf(act.getPackageManager()).addIntentFilterForActivity(picker, filter);
		act.findViewById(R.id.selectFileButton).performClick();
		Intent request = shadowOf(act).getNextStartedActivity();
		// The result is delivered as RESULT_OK with the URI as data, the way a real picker
		// answers.
		shadowOf(act).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		return request;
	}

	static MainActivity pickedFile(String name, int seconds) throws Exception {
		MainActivity act = launchApp();
		pick(act, Uri.fromFile(makeAudio(name, seconds)));
		return act;
	}

	static Intent share(File file) {
		return share(Uri.fromFile(file));
	}

	static Intent share(Uri uri) {
		return new Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, uri);
	}

	/** Clicks the compress button and runs the conversion to its end. */
	static void convert(Activity act) {
		// AsyncTask work waits in this executor until runAll. Idling the main looper then delivers
		// the post-execute step that updates the status text.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		act.findViewById(R.id.compressButton).performClick();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** A sine of this length, made by ffmpeg outside the app's data dir. */
	static File makeAudio(String name, int seconds) throws Exception {
		File file = new File(Files.createTempDirectory("audio").toFile(), name);
		// lavfi's sine source makes a tone lasting the given seconds, and the extension of name
		// picks the container.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=" + seconds, file.getPath());
		return file;
	}

	/** One entry of ffprobe's report on the file, e.g. "format=duration". */
	static String probe(File file, String entry) throws Exception {
		// nw=1:nk=1 drops the section wrapper and the key, leaving the bare value, which is then
		// trimmed of its newline.
		return run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", file.getPath()).trim();
	}

	private static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so a full pipe can't stall the child. A
		// nonzero exit fails the assertion, with the output as its message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}
}
