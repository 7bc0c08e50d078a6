/*
 * Plays the output file in the app's files directory, named by P.OUTPUT_FILE_NAME, and attaches an
 * audio Visualizer to the same playback session so waveform and FFT data can be captured while it
 * plays. initVisualizer sets up both objects and starts playback. releaseVisualizer stops capture
 * and frees both, and clears each field, so a later call does nothing.
 */
package com.pelmetia.audiokit;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;

public class AudioVisualizerExampleGPT {

    private MediaPlayer mMediaPlayer;
    private Visualizer mVisualizer;

    public void initVisualizer(Context context) {

        mMediaPlayer = MediaPlayer.create(context, Uri.parse(context.getFilesDir().getAbsolutePath() + "/" + P.OUTPUT_FILE_NAME));
        int audioSessionId = mMediaPlayer.getAudioSessionId();
        mVisualizer = new Visualizer(audioSessionId);
        // Index 1 of the supported range is the largest capture size the device allows, so each
        // callback gets as many samples as possible.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // The two trailing true arguments ask for both waveform and FFT callbacks, delivered at
        // the highest rate the platform allows.
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                // do something with the visualization data (waveform data)
            }
            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                // do something with the visualization data (FFT data)
            }
        }, Visualizer.getMaxCaptureRate(), true, true);
        mVisualizer.setEnabled(true);
        mMediaPlayer.start();
    }

    public void releaseVisualizer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }
}
