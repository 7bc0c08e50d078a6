/*
 * Takes one audio file, either picked through the system picker or received as an ACTION_SEND
 * share, copies it into the app's files folder and then offers compressing, playing, trimming and
 * sharing. onCreate wires every view and listener and passes the chosen audio type and compression
 * level to P. onActivityResult and onResume both resolve a path, reject any path under the app
 * data directory, copy the file into filesDir and record inputFilePath, then hide the select
 * button and show the compress layout. The compress button hands inputFilePath and the status,
 * share and compress views to TranscdingBackground, and the share button sends a fixed output file
 * from filesDir through a FileProvider URI.
 */
package com.pelmetia.audiokit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.navigation.ui.AppBarConfiguration

import com.netcompss.ffmpeg4android.GeneralUtils

import java.io.File
import java.io.IOException

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Matched in onActivityResult to recognise results coming from the picker that the select
     * button starts.
     */
    private val PICK_FILE_REQUEST_CODE = 11

    private var statusTextView: TextView? = null
    private var compressLayout: LinearLayout? = null
    /**
     * Path of the copy inside filesDir, set by onActivityResult or onResume; it stays null until a
     * file is accepted and is passed as is to TranscdingBackground and to AudioPlayerActivity.
     */
    private var inputFilePath: String? = null
    /**
     * Set once a shared file has been copied, so that onResume, which runs again each time the
     * activity returns with the same launch intent, does not copy it a second time; it is not
     * saved in the bundle, so it lasts only as long as this instance.
     */
    private var isAlreadyProcessedShareFile = false


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        val context : Activity = this
        P.requestPermissions(context)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        statusTextView = findViewById(R.id.statusTextView)
        val selectFileButton = findViewById<Button>(R.id.selectFileButton)
        compressLayout = findViewById(R.id.compressLayout)

        val audioTypeSpinner : Spinner  = findViewById(R.id.audioTypeSpinner)
        // The listener uses the spinner position as an index into audio_types_vals_array_entries,
        // so that array must list its values in the same order as the spinner's entries.
        audioTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val audioTypes = resources.getStringArray(R.array.audio_types_vals_array_entries)
                Log.d(P.Tag, "AudioType selected: ${audioTypes[position]}")
                P.setAudioType(applicationContext, audioTypes[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                Log.d(P.Tag, "onNothingSelected")
            }

        }
        // The medium level is stored on every create, before any seek bar change, so a compression
        // started without touching the bar uses it; this line does not move the bar itself.
        P.setCompressionLevel(applicationContext, P.COMPRESSION_MED) // default
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // progress indexes audio_comp_vals_array_entries directly, so the bar's max must not
            // exceed the array's last index; for example, progress 2 stores the third entry and
            // shows max_compression. Labels exist only for 0 to 2, so any other progress leaves
            // the previous text in place.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val compressionLevels =  resources.getStringArray(R.array.audio_comp_vals_array_entries)
                P.setCompressionLevel(applicationContext, compressionLevels[progress])
                Log.d(P.Tag, "setting compression: ${compressionLevels[progress]}")
                val seekBarText = findViewById<TextView>(R.id.seekBarText)
                if (progress == 0) {
                    seekBarText.text = getString(R.string.min_compression)
                }
                if (progress == 1) {
                    seekBarText.text = getString(R.string.medium_compression)
                }
                if (progress == 2) {
                    seekBarText.text = getString(R.string.max_compression)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        // Passing DISPLAY_SHOW_CUSTOM alone replaces all other display options, so the default
        // title is hidden and only custom_toolbar_layout is shown.
        actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        actionBar?.setCustomView(R.layout.custom_toolbar_layout)

        // Setup Ffmpeg4Android for use anywhere in the app
        GeneralUtils.requestPermissions(context)
        GeneralUtils.setup(context)
        Log.i("ffmpeg4android", "FFmpeg4Android setup done")

        selectFileButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "audio/*"
            }
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, PICK_FILE_REQUEST_CODE)
            } else {
                Log.i(P.Tag, "No Selector")
            }


        }


        // Both the copy target and the share source are built by plain string concatenation onto
        // this filesDir path, which ends with a slash.
        val workFolder : String = applicationContext.filesDir.absolutePath + "/"
        val shareLayout = findViewById<LinearLayout>(R.id.shareLayout)
        val shareButton = findViewById<Button>(R.id.shareButton)
        shareButton.setOnClickListener {
            // The shared file is always P.OUTPUT_FILE_NAME inside workFolder, whichever input was
            // picked.
            val filePath = workFolder + P.OUTPUT_FILE_NAME
            shareFile(filePath)
        }

        val playButton = findViewById<Button>(R.id.playButton)
        playButton.setOnClickListener {
            val intent = Intent(this, AudioPlayerActivity::class.java)
            startActivity(intent)
        }

        val compressButton = findViewById<Button>(R.id.compressButton)
        compressButton.setOnClickListener {
            // A new TranscdingBackground is built on each tap with the current inputFilePath,
            // which is still null if no file has been accepted.
            TranscdingBackground(
                context,
                inputFilePath,
                statusTextView,
                shareLayout,
                compressLayout
            ).execute()
        }

        // Set up the trim button
        val trimButton = findViewById<Button>(R.id.trimButton)
        // Opens the same AudioPlayerActivity as playButton but also passes inputFilePath under the
        // "inputFilePath" extra.
        trimButton.setOnClickListener {
            val intent = Intent(this, AudioPlayerActivity::class.java)
            intent.putExtra("inputFilePath", inputFilePath)
            startActivity(intent)
        }

    }

    /**
     * The file is wrapped in a content URI under the given authority, and the read-grant flag lets
     * the receiving app open it. getUriForFile throws IllegalArgumentException when the path lies
     * outside the provider's configured roots.
     */
    private fun shareFile(filePath: String) {
        val fileToShare = File(filePath)
        Log.i("ffmpeg4android", "Sharing file: ${fileToShare.absolutePath}")
        val fileUri: Uri = FileProvider.getUriForFile(
            this,
            "com.pelmetia.audiokit.fileprovider", // Ensure this matches your provider's authority
            fileToShare
        )
        val shareIntent: Intent = Intent(Intent.ACTION_SEND).apply {
            type = "audio/*" // Ensure the type matches the file type you are sharing
            putExtra(Intent.EXTRA_STREAM, fileUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        startActivity(Intent.createChooser(shareIntent, "Share File"))
    }

    /**
     * Compares canonical paths so that paths containing .. segments or symlinks are judged by
     * where they resolve. The separator suffix stops a sibling from matching: with dataDir
     * /data/user/0/app, /data/user/0/app/files/a.mp3 gives true but /data/user/0/app2/a.mp3 gives
     * false.
     */
    private fun isInsideAppDataDir(path: String): Boolean {
        return try {
            val dataDir = File(applicationInfo.dataDir).canonicalPath
            val target = File(path).canonicalPath
            target == dataDir || target.startsWith(dataDir + File.separator)
        } catch (e: IOException) {
            true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Reset only changes visibility and clears the status text; inputFilePath and
     * isAlreadyProcessedShareFile keep their values.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_reset -> {
                findViewById<Button>(R.id.selectFileButton).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.compressLayout).visibility = View.GONE
                findViewById<View>(R.id.shareLayout).visibility = View.GONE
                statusTextView?.text = ""
                true
            }

            R.id.action_about -> {
                P.showAboutDialog(this)
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_FILE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            data.data!!.also { uri ->
                Log.i(P.Tag, "Got PICK_FILE_REQUEST_CODE: ${uri.path}")
                // Handle the file URI here
                // A path inside this app's data directory is dropped, as for a shared file.
                val filePath = P.getFilePathFromContentUri(applicationContext, uri)?.takeUnless { isInsideAppDataDir(it) }
                Log.i(P.Tag, "Path: $filePath")
                // Nothing is copied and the UI stays unchanged when the URI can't be mapped to a
                // file path outside the data directory.
                if (filePath == null) {
                    Toast.makeText(applicationContext, "Can't get file location: ${uri.path}", Toast.LENGTH_LONG).show()
                    return
                }
                // Copies the picked file into filesDir and points inputFilePath at the copy by
                // file name alone, so a later pick with the same name resolves to the same path.
                val workFolder : String = applicationContext.filesDir.absolutePath + "/"
                P.copyFileToFolderAsIs(filePath, workFolder)
                val fileName = GeneralUtils.getFileNameFromPath(filePath)
                GeneralUtils.listFilesInFolder(workFolder)
                val selectFileButton = findViewById<Button>(R.id.selectFileButton)
                statusTextView?.text = "${getString(R.string.got_file)}: $fileName"
                statusTextView?.visibility = View.VISIBLE
                inputFilePath = workFolder + fileName
                compressLayout?.visibility = View.VISIBLE
                selectFileButton?.visibility = View.GONE

            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(P.Tag, "MainActivity onResume")
        // Reads the intent the activity holds at each resume, so the ACTION_SEND check repeats
        // every time the activity comes back to the foreground until the flag is set.
        val extras = intent.extras
        if (extras != null && Intent.ACTION_SEND == intent.action && !isAlreadyProcessedShareFile) {
            Log.d(P.Tag, "Got single file share")
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                val uri = extras[Intent.EXTRA_STREAM] as Uri
                Log.d(P.Tag, "got stream: $uri")
                var filePath:String? = null
                if (uri.toString().startsWith("file")) {
                    filePath = uri.toString()
                    filePath = filePath.replace("file://".toRegex(), "")
                    filePath = Uri.decode(filePath)
                }
                else {
                    filePath = P.getFilePathFromContentUri(applicationContext, uri)
                }
                // A shared path that points into this app's own data directory is discarded
                // rather than copied, whatever the URI's scheme.
                filePath = filePath?.takeUnless { isInsideAppDataDir(it) }
                if (filePath != null) {
                    Log.d(P.Tag, "path: $filePath")
                    val workFolder : String = applicationContext.filesDir.absolutePath + "/"
                    // Same copy and UI steps as in onActivityResult, so a change to one path
                    // should be mirrored in the other.
                    P.copyFileToFolderAsIs(filePath, workFolder)
                    val fileName = GeneralUtils.getFileNameFromPath(filePath)
                    GeneralUtils.listFilesInFolder(workFolder)
                    val selectFileButton = findViewById<Button>(R.id.selectFileButton)
                    statusTextView?.text = "${getString(R.string.got_file)}: $fileName"
                    statusTextView?.visibility = View.VISIBLE
                    inputFilePath = workFolder + fileName
                    compressLayout?.visibility = View.VISIBLE
                    selectFileButton?.visibility = View.GONE
                    // Set only on success, so a share whose path could not be resolved is tried
                    // again on every later resume.
                    isAlreadyProcessedShareFile = true
                }
                else {
                    Log.e(P.Tag, "Fail to get sharePath")
                }
            }
        }

    }

}
