/*
 * Checks P.getFilePathFromContentUri on each kind of URI it handles, and checks
 * P.convertTimeMSToString. Robolectric is set up so the three documents authorities count as
 * document providers. DataProvider, registered under downloads, media and files, answers P's
 * queries by echoing back what it was asked. The expected strings therefore show both the URI P
 * builds and any selection it passes.
 */
package com.pelmetia.audiokit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PTest {

	/** Answers a query with one DATA row: the URI's path, then the selection if one was given. */
	public static class DataProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {selection == null ? uri.getPath() : uri.getPath() + " " + selection + " " + Arrays.toString(args)});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void filePathFromEachKindOfUri() {
		Context context = RuntimeEnvironment.getApplication();
		// Each authority is registered as a provider with the PROVIDER_INTERFACE filter, which
		// DocumentsContract.isDocumentUri looks for.
		for (String authority : new String[] {"com.android.externalstorage.documents",
				"com.android.providers.downloads.documents", "com.android.providers.media.documents"}) {
			ProviderInfo info = new ProviderInfo();
			info.authority = authority;
			info.packageName = authority;
			info.name = "Documents";
			shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
			shadowOf(context.getPackageManager()).addIntentFilterForProvider(new ComponentName(authority, "Documents"),
					new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		}
		Robolectric.buildContentProvider(DataProvider.class).create("downloads");
		Robolectric.buildContentProvider(DataProvider.class).create("media");
		Robolectric.buildContentProvider(DataProvider.class).create("files");

		// A primary: id maps below external storage, while raw: ids are already paths.
		assertEquals(Environment.getExternalStorageDirectory() + "/Music/a.mp3", path(context,
				DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Music/a.mp3")));
		assertEquals("/sdcard/Download/a.mp3", path(context,
				DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:/sdcard/Download/a.mp3")));
		// A plain number is looked up as public_downloads/7 in the downloads provider, and msf:
		// ids give null.
		assertEquals("/public_downloads/7", path(context,
				DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "7")));
		assertNull(path(context, DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:7")));
		// audio:5 becomes a query on media's external audio table for _id 5.
		assertEquals("/external/audio/media _id=? [5]", path(context,
				DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "audio:5")));
		assertEquals("/song", path(context, Uri.parse("content://files/song")));
		// File URIs are decoded, so %20 becomes a space; other schemes give null.
		assertEquals("/sdcard/a b.mp3", path(context, Uri.parse("file:///sdcard/a%20b.mp3")));
		assertNull(path(context, Uri.parse("https://example.com/a.mp3")));
	}

	private static String path(Context context, Uri uri) {
		return P.getFilePathFromContentUri(context, uri);
	}

	@Test
	public void timeStrings() {
		assertEquals("00:00:00.000", P.convertTimeMSToString(0));
		// 3723004 ms is 1 h, 2 min, 3 s and 4 ms. 360000000 ms is 100 h, so hours are not capped
		// at two digits.
		assertEquals("01:02:03.004", P.convertTimeMSToString(3723004));
		assertEquals("100:00:00.000", P.convertTimeMSToString(360000000));
	}
}
