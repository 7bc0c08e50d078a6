/*
 * Static helpers used across the app: stored settings, time formatting, turning a picked or shared
 * Uri into a file system path, permission requests, the about dialog and a file copy. The settings
 * are the bitrate, the output audio format and the trim start and end. They live in the default
 * SharedPreferences, so what the setters write is read back by the getters, which the transcoding
 * task uses to build its command. Tag and OUTPUT_FILE_NAME are mutable statics. The transcoding
 * task rewrites OUTPUT_FILE_NAME to match the chosen format, and the visualizer reads it to find
 * the file to play.
 */
package com.pelmetia.audiokit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class P {
    public static String Tag = "audiokit";
    /**
     * Holds this default only until a transcode runs, which replaces it with "out." plus the
     * stored audio type.
     */
    public static String OUTPUT_FILE_NAME = "out.mp4";
    /**
     * Default bitrate string, passed to the encoder's -ab option when no level has been stored.
     */
    public static final String COMPRESSION_MED = "128k";


    /**
     * Returns the stored bitrate string, or "128k" when none has been saved.
     */
    public static String getCompressionLevel(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String compressionValue = prefs.getString("CompressionLevel", COMPRESSION_MED);
        Log.d(Tag, "getting compression level: " + compressionValue);
        return compressionValue;
    }

    public static void setCompressionLevel(Context context, String compressionLevel) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Log.d(Tag, "setting compression level: " + compressionLevel);
        editor.putString("CompressionLevel", compressionLevel);
        // commit writes to storage before returning; its boolean success result is ignored here
        // and in the other setters.
        editor.commit();
    }

    public static void setAudioType(Context context, String audioType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Log.d(Tag, "setting audioType: " + audioType);
        editor.putString("AudioType", audioType);
        editor.commit();
    }

    /**
     * Returns the stored format name, "mp3" by default; the transcoder uses it both as the output
     * file extension and as the ffmpeg -f format.
     */
    public static String getAudioType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String audioValue = prefs.getString("AudioType", "mp3");
        return audioValue;
    }


    /**
     * -1 means no start time is stored; the transcoder trims only when both start and end are set.
     */
    public static long getVideoStartTime(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long longVal = prefs.getLong("VideoStartTime", -1);
        Log.d(Tag, "getting VideoStartTime level: " + longVal);
        return longVal;
    }

    public static void setVideoStartTime(Context context, long startTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Log.d(Tag, "setting video start time: " + startTime);
        editor.putLong("VideoStartTime", startTime);
        editor.commit();
    }


    /**
     * Uses the same -1 convention as the start time; end minus start gives the trim duration.
     */
    public static long getVideoEndTime(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long longVal = prefs.getLong("VideoEndTime", -1);
        Log.d(Tag, "getting videoEndTime level: " + longVal);
        return longVal;
    }

    public static void setVideoEndTime(Context context, long endTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Log.d(Tag, "setting video start time: " + endTime);
        editor.putLong("VideoEndTime", endTime);
        editor.commit();
    }


    /**
     * Splits milliseconds into fields with integer division and remainders and formats them as
     * HH:MM:SS.mmm. Example: 3723456 gives 1 hour, and the remainder 123456 gives 2 minutes;
     * 3723456 mod 60000 is 3456, which gives 3 seconds and 456 ms, so the result is
     * "01:02:03.456". Hours do not wrap at 24 and use more than two digits above 99.
     */
    public static String convertTimeMSToString(long timeMS) {
        int hours = (int) (timeMS / (1000 * 60 * 60));
        int minutes = (int) ((timeMS % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) ((timeMS % (1000 * 60)) / 1000);
        int milliseconds = (int) (timeMS % 1000);
        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds);
    }


    /**
     * Turns a Uri into a file system path, or returns null when it cannot. Document Uris from the
     * external storage, downloads and media providers are first rewritten either into a direct
     * path or into a content query. Content Uris are then resolved by reading the DATA column, and
     * file Uris by their path. Any other scheme gives null.
     */
    public static String getFilePathFromContentUri(Context context, Uri selectedUri) {
        Log.d(Tag, "getFilePathFromContentUri");
        String filePath;
        String[] filePathColumn = { MediaStore.MediaColumns.DATA };

        String selection = null;
        String[] selectionArgs = null;
        // Only document Uris go through the provider-specific rewrites; other Uris fall straight
        // through to the scheme check below.
        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), selectedUri)) {
            if (isExternalStorageDocument(selectedUri)) {
                String docId = DocumentsContract.getDocumentId(selectedUri);
                // The document id has the form volume:relative path. For example,
                // "primary:Music/a.mp3" gives the external storage directory plus "/Music/a.mp3".
                // The volume part before the colon is not used.
                String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(selectedUri)) {
                String id = DocumentsContract.getDocumentId(selectedUri);
                // Ids that start with "raw" carry the path itself, which is returned with the
                // "raw:" prefix removed.
                if (id.startsWith("raw")) {
                    return id.replace("raw:", "");
                }
                Long longVal;
                try {
                    // Any other downloads id must parse as a number. It becomes the row id
                    // appended to the public downloads content Uri, which is queried below. A
                    // non-numeric id ends the method with null.
                    longVal = Long.valueOf(id);
                } catch (NumberFormatException e) {
                    Log.e(Tag, e.getMessage(), e);
                    return null;
                }
                selectedUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), longVal);
            } else if (isMediaDocument(selectedUri)) {
                String docId = DocumentsContract.getDocumentId(selectedUri);
                // Media ids have the form type:row id. The type picks the Images, Video or Audio
                // collection, and the row id becomes the _id filter for the query. For any other
                // type, the document Uri itself is queried with that filter.
                String[] split = docId.split(":");
                String type = split[0];
                if ("image".equals(type)) {
                    selectedUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    selectedUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    selectedUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[] {
                        split[1]
                };
            }
        }

        // Document Uris from other providers reach this point unchanged, with no selection.
        if ("content".equalsIgnoreCase(selectedUri.getScheme())) {
            // Only the DATA column of the first row is used. Any exception is logged and the method
            // returns null. The cursor is closed on every path.
            try (Cursor cursor = context.getContentResolver().query(selectedUri, filePathColumn, selection, selectionArgs, null)) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                    return filePath;
                }
            } catch (Exception e) {
                Log.e(Tag, e.getMessage(), e);
            }
        } else if ("file".equalsIgnoreCase(selectedUri.getScheme())) {
            // A file Uri already holds the path, so no query is needed.
            return selectedUri.getPath();
        }

        return null;
    }

    /**
     * The match is by provider authority alone. The three checks compare against different
     * authorities, so at most one branch above applies to a given Uri.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Downloads
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * MediaProvider
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }


    /**
     * Checks only wake lock and external storage read access. When either is missing, it asks for
     * all five permissions at once with request code 0. The answer arrives later through the
     * activity's permission result callback, so this method returns before the user responds.
     */
    public static void requestPermissions(Activity act) {
        if ((act.checkSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) &&
                (act.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )) {
            Log.i(Tag, "===========permission already granted");
        } else {
            Log.i(Tag, "=====request permissions");
            act.requestPermissions(new String[]{Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.RECORD_AUDIO},
                    0);
        }
    }


    /**
     * Builds and shows a dialog whose message comes from getAboutText. The OK button has no action
     * of its own and just closes the dialog.
     */
    public static void showAboutDialog(Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(act.getString(R.string.about))
                .setMessage(getAboutText(act))
                .setPositiveButton(act.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                    }
                });

        // Create the AlertDialog object and show it
        AlertDialog diag = builder.create();
        diag.show();
    }

    /**
     * Assembles, from string resources plus getVersionName, a leading blank line, the app name, a
     * creator line and a version line, ending with an extra blank line.
     */
    private static String getAboutText(Activity act)
    {
        StringBuffer sb = new StringBuffer();
        // name
        sb.append("\n");
        sb.append(act.getString(R.string.app_name));
        // Creator
        sb.append("\n");
        sb.append(act.getString(R.string.creator));
        sb.append(": ");
        sb.append(act.getString(R.string.netcomps));
        sb.append("\n");
        // Version
        sb.append(act.getString(R.string.app_version));
        sb.append(": ");
        sb.append(P.getVersionName(act));
        sb.append("\n");
        sb.append("\n");


        return sb.toString();
    }

    /**
     * Reads versionName from this package's PackageInfo and returns an empty string when the
     * package is not found.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        final PackageManager pm = context.getPackageManager();
        PackageInfo pi;

        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(P.Tag, "No version code found, returning -1");
        }
        return versionName;
    }

    // Get file name from path
    public static String getFileNameFromPath(String path) {
        int startIndex = path.lastIndexOf("/") + 1;
        int endIndex = path.lastIndexOf(".");
        String name = path.substring(startIndex, endIndex);
        String ext = path.substring(endIndex + 1);
        Log.d("ffmpeg4android", "name: " + name + " ext: " + ext);

        return name + "." + ext;
    }

    /**
     * Copies the file byte for byte into audioFileFolder under its own file name and returns the
     * new path. The folder string is joined directly to the name, so it must end with a separator.
     */
    public static String copyFileToFolderAsIs(String audioPath, String audioFileFolder) {
        Log.i("ffmpeg4android", "Coping file: " + audioPath + " to: " + audioFileFolder);

        // Any failure returns audioPath unchanged, so a partial copy is never returned as the
        // target.
        String toPath = audioPath;

        FileInputStream in = null;
        BufferedOutputStream dest = null;
        try {
            int BUFFER = 10000;
            in = new FileInputStream(audioPath);
            toPath = audioFileFolder + getFileNameFromPath(audioPath);
            File outFile = new File(toPath);
            dest = new BufferedOutputStream(new FileOutputStream(outFile), BUFFER);

            byte data[] = new byte[BUFFER];
            int count;
            // read returns -1 only at end of stream, so the loop writes each chunk of up to 10000
            // bytes until the whole file is copied.
            while ((count = in.read(data)) > -1) {
                dest.write(data, 0, count);
            }

            Log.i("ffmpeg4android", "======file: " + audioPath + " copied to: " + audioFileFolder);
        }
        catch (FileNotFoundException fnfe) {
            Log.w("ffmpeg4android", fnfe.getMessage());
            toPath = audioPath;
        }
        catch (IOException ioe) {
            Log.w("ffmpeg4android", ioe.getMessage());
            toPath = audioPath;
        }
        finally {
            // Both streams are closed here after success or failure, and close errors are ignored;
            // closing dest also flushes its buffered bytes to the file.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (null != dest) {
                try {
                    dest.close();
                } catch (IOException e) {
                }
            }

        }

        return toPath;
    }

}
