/*
 * Drives AudioPlayerActivity end to end under Robolectric, reusing MainActivityTest's helpers to
 * pick and convert real audio made by ffmpeg. One test follows the trim path from MainActivity's
 * trim button, through the slider and Done, into the next conversion's command line and output
 * length. The other follows the play button into the visualizer's playback and its release.
 * ShadowMediaPlayer must be given each file's duration before the player screen is built.
 */
package com.pelmetia.audiokit;

import static com.pelmetia.audiokit.MainActivityTest.convert;
import static com.pelmetia.audiokit.MainActivityTest.pickedFile;
import static com.pelmetia.audiokit.MainActivityTest.probe;
import static com.pelmetia.audiokit.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import com.google.android.material.slider.RangeSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * The DeviceVisualizer shadow applies to every test here, so the visualizer that playResult starts
 * sees these values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPlayerActivityTest.DeviceVisualizer.class)
public class AudioPlayerActivityTest {

	/** Robolectric's Visualizer answers no capture sizes and rate: these are a device's. */
	@Implements(Visualizer.class)
	public static class DeviceVisualizer extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] {128, 1024};
		}

		@Implementation
		protected static int getMaxCaptureRate() {
			return 20000;
		}
	}

	/** The trim button's range, then a conversion that keeps only that range. */
	@Test
	public void trim() throws Exception {
		MainActivity main = pickedFile("long.wav", 4);
		main.findViewById(R.id.trimButton).performClick();
		// The trim button hands over the copy in the files dir, not the temp file that was picked.
		Intent intent = shadowOf(main).getNextStartedActivity();
		String input = intent.getStringExtra("inputFilePath");
		assertEquals(new File(main.getFilesDir(), "long.wav").getPath(), input);
		// MediaInfo takes the duration, 4000 ms, and a preparation delay of 0. MediaPlayer.create
		// in onCreate reads this duration, which becomes the slider's valueTo.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(input), new ShadowMediaPlayer.MediaInfo(4000, 0));

		AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
		RangeSlider slider = player.findViewById(R.id.range_slider);
		assertEquals(4000f, slider.getValueTo(), 0);
		slider.setValues(1000f, 2500f);
		assertEquals("00:00:01.000 - 00:00:02.500", text(player, R.id.text_audio_status));
		player.findViewById(R.id.buttonDone).performClick();
		assertTrue(player.isFinishing());

		convert(main);
		assertEquals(main.getString(R.string.status_ok), text(main, R.id.statusTextView));
		// -ss before -i seeks the input, -t after it cuts the output.
		String command = Files.readAllLines(new File(main.getFilesDir(), "vk.log").toPath()).get(0);
		// The -t value is the range length: 2500 - 1000 = 1500 ms, written 00:00:01.500.
		assertTrue(command, command.startsWith("command: ffmpeg -ss 00:00:01.000 -y -i " + input + " -t 00:00:01.500 "));
		double seconds = Double.parseDouble(probe(new File(main.getFilesDir(), "out.mp3"), "format=duration"));
		// ffprobe measures the real output file, and the check allows 0.1 s either side of 1.5.
		assertEquals(1.5, seconds, 0.1);
	}

	/** The play button plays the converted file until the screen closes. */
	@Test
	public void playResult() throws Exception {
		MainActivity main = pickedFile("play.wav", 1);
		convert(main);
		main.findViewById(R.id.playButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// With no extra, the player takes its playback branch with the trim controls hidden.
		assertNull(intent.getStringExtra("inputFilePath"));
		File output = new File(main.getFilesDir(), P.OUTPUT_FILE_NAME);
		assertTrue(output.getName().equals("out.mp3") && output.isFile());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(output.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

		ActivityController<AudioPlayerActivity> screen = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
		assertEquals("Playing audio: out.mp3", text(screen.get(), R.id.text_audio_status));
		// Private fields are read by reflection. After setup the visualizer's player must be
		// playing, and after destroy, which calls releaseVisualizer, that field must be null.
		Object visualizer = ReflectionHelpers.getField(screen.get(), "visualizer");
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(visualizer, "mMediaPlayer");
		assertTrue(mediaPlayer.isPlaying());
		screen.pause().stop().destroy();
		assertNull(ReflectionHelpers.getField(visualizer, "mMediaPlayer"));
	}
}
