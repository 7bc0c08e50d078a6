/*
 * Shows one of two screens, chosen by the "inputFilePath" extra. With a path, it loads that file
 * into a MediaPlayer and sizes range_slider to the file's duration. Play then starts from the left
 * thumb, and Done saves both thumbs through P before finishing. Without a path, the trim controls
 * are hidden and the visualizer plays the converted output instead. onDestroy releases whichever
 * of the two was made.
 */
package com.pelmetia.audiokit

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.slider.RangeSlider

/**
 * With the extra "inputFilePath": picks the trim range of that input on range_slider, which Done
 * stores for the next conversion. Without it: plays the converted P.OUTPUT_FILE_NAME.
 */
class AudioPlayerActivity : AppCompatActivity() {

    private var mediaPlayer: MediaPlayer? = null
    private var visualizer: AudioVisualizerExampleGPT? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.audio_player)
        val statusText = findViewById<TextView>(R.id.text_audio_status)
        val rangeSlider = findViewById<RangeSlider>(R.id.range_slider)
        val playButton = findViewById<Button>(R.id.buttonPlay)
        val doneButton = findViewById<Button>(R.id.buttonDone)

        val inputFilePath = intent.getStringExtra("inputFilePath")
        if (inputFilePath == null) {
            rangeSlider.visibility = View.GONE
            playButton.visibility = View.GONE
            doneButton.visibility = View.GONE
            statusText.text = "${getString(R.string.playing_audio)}: ${P.OUTPUT_FILE_NAME}"
            visualizer = AudioVisualizerExampleGPT()
            visualizer?.initVisualizer(this)
            return
        }

        // MediaPlayer.create gives null when the file can't be prepared, hence the ?. calls. In
        // that case the duration falls back to 0, and the next line raises it to 1 ms.
        mediaPlayer = MediaPlayer.create(this, Uri.parse(inputFilePath))
        // The slider needs a range to draw, even for an input that can't be read.
        val durationMs = maxOf(mediaPlayer?.duration ?: 0, 1).toFloat()
        rangeSlider.valueFrom = 0f
        rangeSlider.valueTo = durationMs
        // Both thumbs start at the ends, so Done without a drag keeps the whole file, e.g. 0 to
        // 4000 for a 4-second input.
        rangeSlider.values = listOf(0f, durationMs)
        statusText.text = rangeText(rangeSlider)
        rangeSlider.addOnChangeListener { slider, _, _ -> statusText.text = rangeText(slider) }

        playButton.setOnClickListener {
            mediaPlayer?.seekTo(rangeSlider.values[0].toInt())
            mediaPlayer?.start()
        }
        doneButton.setOnClickListener {
            // Values are truncated to whole milliseconds; 1000 and 2500 lead to a conversion that
            // starts at 00:00:01.000 and lasts 00:00:01.500.
            P.setVideoStartTime(this, rangeSlider.values[0].toLong())
            P.setVideoEndTime(this, rangeSlider.values[1].toLong())
            finish()
        }
    }

    private fun rangeText(slider: RangeSlider): String {
        return "${P.convertTimeMSToString(slider.values[0].toLong())} - ${P.convertTimeMSToString(slider.values[1].toLong())}"
    }

    override fun onDestroy() {
        visualizer?.releaseVisualizer()
        mediaPlayer?.release()
        super.onDestroy()
    }
}
