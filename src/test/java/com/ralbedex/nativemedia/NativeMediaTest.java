/*
 * Robolectric tests that call NativeMedia.SaveMedia and CallbackTest the way the game does, then
 * check three things: the callback text, the media row the save produced, and the copied bytes.
 * Save writes each input into a temporary folder before handing over its path. From Q on,
 * NewestRow reads the provider's row back through a query. After BelowQ, the checks read the
 * inserts recorded by the shadow resolver with Inserted and the scan intents kept by the shadow
 * application.
 */
package com.ralbedex.nativemedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	/**
	 * Each callback is appended as "success message", so comparing the whole list checks the
	 * count, order and text of every callback.
	 */
	private final List<String> calls = new ArrayList<>();
	private final CompletedCallback callback = (success, message) -> calls.add(success + " " + message);

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void savesPhotoUnderAlbumFromQ() throws Exception
	{
		Save(0, "photo.jpg", Jpeg(ExifInterface.ORIENTATION_ROTATE_90));

		// A one-entry list shows that a successful save calls back exactly once.
		assertEquals(Arrays.asList("true File added to Gallery"), calls);
		ContentValues row = NewestRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		assertEquals("photo.jpg", row.getAsString(MediaColumns.DISPLAY_NAME));
		assertEquals("DCIM/Album", row.getAsString(MediaColumns.RELATIVE_PATH));
		assertEquals("image/jpeg", row.getAsString(MediaColumns.MIME_TYPE));
		// An is_pending of 0 is the published state, and the file behind DATA must match the input
		// byte for byte, with its EXIF kept.
		assertEquals(0, (int) row.getAsInteger(MediaColumns.IS_PENDING));
		assertArrayEquals(Jpeg(ExifInterface.ORIENTATION_ROTATE_90), Files.readAllBytes(new File(row.getAsString(MediaColumns.DATA)).toPath()));
	}

	@Test
	public void typePicksCollection() throws Exception
	{
		// The media provider refuses a mime type that does not belong to the collection.
		Save(1, "clip.mp4", new byte[] { 1, 2, 3 });
		assertEquals("video/mp4", NewestRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).getAsString(MediaColumns.MIME_TYPE));
		// The audio row also shows that the relative path moves from DCIM, used by types 0 and 1,
		// to Music.
		Save(2, "song.mp3", new byte[] { 4, 5 });
		ContentValues song = NewestRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		assertEquals("audio/mpeg", song.getAsString(MediaColumns.MIME_TYPE));
		// Android's MediaStore refuses audio under DCIM.
		assertEquals("Music/Album", song.getAsString(MediaColumns.RELATIVE_PATH));

		assertEquals(Arrays.asList("true File added to Gallery", "true File added to Gallery"), calls);
	}

	@Test
	public void belowQCopiesIntoAlbumAndScans() throws Exception
	{
		BelowQ();
		Save(0, "photo.jpg", Jpeg(ExifInterface.ORIENTATION_ROTATE_90));
		// Saving the same name twice makes the second copy take "1" before the extension, giving
		// photo.jpg then photo1.jpg.
		Save(0, "photo.jpg", Jpeg(ExifInterface.ORIENTATION_ROTATE_90));

		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Album");
		List<Intent> scans = shadowOf(activity.getApplication()).getBroadcastIntents();
		String[] names = { "photo.jpg", "photo1.jpg" };

		// Index i lines up the names, the insert statements and the broadcasts, because each save
		// here inserts once and broadcasts once, in call order.
		for (int i = 0; i < names.length; i++)
		{
			File copy = new File(album, names[i]);
			assertArrayEquals(Jpeg(ExifInterface.ORIENTATION_ROTATE_90), Files.readAllBytes(copy.toPath()));
			assertEquals(copy.getAbsolutePath(), Inserted(i).getAsString(MediaColumns.DATA));
			assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scans.get(i).getAction());
			assertEquals(Uri.fromFile(copy), scans.get(i).getData());
		}
	}

	@Test
	public void failuresReachCallbackOnce() throws Exception
	{
		// This path in the temporary folder is never written, so the source file is missing.
		NativeMedia.SaveMedia(activity, callback, 0, new File(folder.getRoot(), "missing.jpg").getPath(), "Album");
		// Type 5 lies outside 0 to 2, and the file exists, so only the type can fail.
		Save(5, "photo.jpg", Jpeg(ExifInterface.ORIENTATION_ROTATE_90));

		assertEquals(Arrays.asList("false Original media file is missing or inaccessible!", "false Media type was invalid."), calls);
	}

	@Test
	public void callbackTestAnswers()
	{
		NativeMedia.CallbackTest(callback);

		assertEquals(Arrays.asList("true Test Successful"), calls);
	}

	@Test
	public void exifOrientationGivesOrientationColumn() throws Exception
	{
		BelowQ();
		// EXIF orientation and its column.
		int[][] cases = { { ExifInterface.ORIENTATION_ROTATE_180, 180 }, { ExifInterface.ORIENTATION_ROTATE_90, 90 },
			{ ExifInterface.ORIENTATION_ROTATE_270, 270 }, { ExifInterface.ORIENTATION_TRANSPOSE, 90 }, { ExifInterface.ORIENTATION_TRANSVERSE, 270 } };

		// Nothing is saved before the loop, so Inserted(i) pairs with cases[i]. The transpose and
		// transverse cases map to 90 and 270 as listed.
		for (int i = 0; i < cases.length; i++)
		{
			Save(0, "photo.jpg", Jpeg(cases[i][0]));
			assertEquals(cases[i][1], (int) Inserted(i).getAsInteger(MediaColumns.ORIENTATION));
		}

		// With no orientation tag in the file, the insert must leave the column out rather than
		// write any value.
		Save(0, "plain.jpg", new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		assertFalse(Inserted(cases.length).containsKey(MediaColumns.ORIENTATION));
	}

	@Test
	public void belowQNamesFollowExtension() throws Exception
	{
		BelowQ();
		// With no extension, the duplicate suffix goes at the very end ("clip1"), and the insert
		// carries no mime type.
		Save(2, "clip", new byte[] { 1 });
		Save(2, "clip", new byte[] { 1 });
		// An upper-case extension still resolves to image/jpeg.
		Save(0, "PHOTO.JPG", Jpeg(ExifInterface.ORIENTATION_ROTATE_90));

		assertEquals(Arrays.asList("clip", "clip1"), Arrays.asList(
			new File(Inserted(0).getAsString(MediaColumns.DATA)).getName(), new File(Inserted(1).getAsString(MediaColumns.DATA)).getName()));
		assertFalse(Inserted(0).containsKey(MediaColumns.MIME_TYPE));
		assertEquals("image/jpeg", Inserted(2).getAsString(MediaColumns.MIME_TYPE));
	}

	/** A 40-byte JPEG whose only EXIF tag is the given orientation. */
	private static byte[] Jpeg(int orientation)
	{
		// The table is written as ints so values above 0x7F need no casts, and the orientation
		// argument fills one slot. The loop narrows each value to a byte, so only 0 to 255 keep
		// their value.
		int[] b = { 0xFF, 0xD8, 0xFF, 0xE1, 0x00, 0x22, 0x45, 0x78, 0x69, 0x66, 0x00, 0x00, 0x4D, 0x4D, 0x00, 0x2A, 0x00, 0x00, 0x00, 0x08,
			0x00, 0x01, 0x01, 0x12, 0x00, 0x03, 0x00, 0x00, 0x00, 0x01, 0x00, orientation, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0xD9 };
		byte[] bytes = new byte[b.length];

		for (int i = 0; i < b.length; i++)
		{
			bytes[i] = (byte) b[i];
		}

		return bytes;
	}

	private void Save(int type, String name, byte[] bytes) throws Exception
	{
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), bytes);
		// Every save uses the album "Album", which the tests expect to find under DCIM or Music.
		NativeMedia.SaveMedia(activity, callback, type, file.getPath(), "Album");
	}

	/** Runs as a device below Q, whose MediaStore takes the _data that Robolectric's own refuses. */
	private static void BelowQ()
	{
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
	}

	private ContentValues Inserted(int index)
	{
		// The shadow keeps the statements in call order, so the index counts the inserts made
		// since the test began.
		return shadowOf(activity.getContentResolver()).getInsertStatements().get(index).getContentValues();
	}

	private ContentValues NewestRow(Uri collection)
	{
		ContentValues row = new ContentValues();

		// Sorting by _ID descending puts the latest insert first. The result of moveToFirst is not
		// checked, so an empty collection ends in an exception when the row is copied.
		try (Cursor cursor = activity.getContentResolver().query(collection, null, null, null, MediaColumns._ID + " DESC"))
		{
			cursor.moveToFirst();
			DatabaseUtils.cursorRowToContentValues(cursor, row);
		}

		return row;
	}
}
