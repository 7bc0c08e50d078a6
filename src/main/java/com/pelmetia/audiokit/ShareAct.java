/*
 * Receives a single shared file through ACTION_SEND and resolves it to a file system path. The
 * work runs in onResume, so it repeats each time the activity returns to the foreground. The
 * resolved path is only logged.
 */
package com.pelmetia.audiokit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class ShareAct extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume ()
	{
		super.onResume();
		
		Bundle extras = getIntent().getExtras();
		
		// detect a single file share
		if ((extras != null) && (getIntent().getAction().equals(Intent.ACTION_SEND)))
		{
			Log.d(P.Tag, "Got single file share");
			if (extras.containsKey(Intent.EXTRA_STREAM))
			{
				// EXTRA_STREAM is read as a Uri. "file" Uris are decoded here, and every other Uri
				// goes through P.getFilePathFromContentUri, which returns null when it cannot
				// resolve it.
				Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
				Log.d(P.Tag, "got stream: " + uri.toString());
				String sharePath = null;
	
				if (uri.toString().startsWith("file"))
				{		
					// File URIs are decoded by stripping the scheme and unescaping every escape.
					sharePath = uri.toString().replaceAll("file://", "");		
					sharePath = Uri.decode(sharePath);

				} else {
					sharePath = P.getFilePathFromContentUri(getApplicationContext(), uri);
				}
	
				
				if (sharePath != null) {
					Log.d(P.Tag, "path: " + sharePath);
				} else {
					Log.e(P.Tag, "Fail to get sharePath");
				}
			}
		}
	}
	

}
