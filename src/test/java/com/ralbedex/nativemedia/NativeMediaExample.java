package com.ralbedex.nativemedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the Unity game, which is not rebuilt here: like the game, it hands NativeMedia an
 * Activity as the Context and a CompletedCallback, with Robolectric as Android's host.
 *
 *   mvn -q test -Dtest=NativeMediaExample [-Dtype=0|1|2] [-Dpath=a.jpg,b.jpg] [-Dalbum=Xplorer] [-Dsdk=28]
 *
 * With no -Dpath it calls CallbackTest; with -Dsdk below 29 it runs as a device below Android Q.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeMediaExample
{
	@Test
	public void run()
	{
		// Without -Dsdk this keeps the level Robolectric already runs at, so the check below does
		// nothing.
		int sdk = Integer.getInteger("sdk", Build.VERSION.SDK_INT);

		if (sdk < Build.VERSION_CODES.Q)
		{
			// The level is only ever lowered here. A value at or above Q leaves the running level
			// as it is.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
			// A device below Q takes _data in the insert, which Robolectric's own MediaStore refuses.
			ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		}

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array, because the lambda can only capture effectively final locals. It
		// holds the success flag of the latest callback.
		boolean[] saved = { false };
		CompletedCallback callback = (success, message) -> {
			saved[0] = success;
			System.out.println("OnComplete(" + success + ", " + message + ")");
		};
		String paths = System.getProperty("path", "");

		if (paths.isEmpty())
		{
			NativeMedia.CallbackTest(callback);
			return;
		}

		int type = Integer.getInteger("type", 0);
		String album = System.getProperty("album", "Xplorer");

		for (String path : paths.split(","))
		{
			NativeMedia.SaveMedia(activity, callback, type, path, album);

			// The entry is printed only when the callback for this path reported success.
			if (saved[0])
			{
				ShowEntry(activity, type, sdk);
			}
		}
	}

	/**
	 * Prints the gallery's newest entry: the row the provider holds from Q on, the recorded insert below.
	 */
	private static void ShowEntry(Activity activity, int type, int sdk)
	{
		ContentResolver resolver = activity.getContentResolver();
		ContentValues row = new ContentValues();

		if (sdk < Build.VERSION_CODES.Q)
		{
			List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver).getInsertStatements();
			// Below Q the media authority is unregistered, so nothing can be queried. The values
			// of the last recorded insert are printed instead.
			row = inserts.get(inserts.size() - 1).getContentValues();
		}
		else
		{
			// Type 1 is video, 2 is audio, and any other value is images.
			Uri collection = type == 1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: type == 2 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			// Sorting by _ID descending puts the newest row first, which moveToFirst then reads.
			try (Cursor cursor = resolver.query(collection, null, null, null, MediaColumns._ID + " DESC"))
			{
				cursor.moveToFirst();
				DatabaseUtils.cursorRowToContentValues(cursor, row);
			}
		}

		String data = row.getAsString(MediaColumns.DATA);
		// Size is read from the file at _data, so it shows the saved copy's length, not the
		// source's.
		System.out.println("  name: " + row.get(MediaColumns.DISPLAY_NAME)
			+ "\n  relative_path: " + row.get(MediaColumns.RELATIVE_PATH)
			+ "\n  file: " + data
			+ "\n  mime_type: " + row.get(MediaColumns.MIME_TYPE)
			+ "\n  orientation: " + row.get(MediaColumns.ORIENTATION)
			+ "\n  is_pending: " + row.get(MediaColumns.IS_PENDING)
			+ "\n  size: " + new File(data).length());

		if (sdk < Build.VERSION_CODES.Q)
		{
			// Below Q the scan is requested by broadcast. The last broadcast belongs to the save
			// just made.
			List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
			System.out.println("  scan broadcast: " + broadcasts.get(broadcasts.size() - 1).getData());
		}
	}
}
