/*
 * Copies an existing image, video or audio file into the device's shared media collection and
 * reports the outcome through CompletedCallback. SaveMedia works out the file name, extension,
 * MIME type and, for images, the rotation. From Android Q it inserts a pending MediaStore row
 * under a relative path and streams the bytes into it. On older versions it copies the file into a
 * DCIM album folder, registers the copy and asks the media scanner to index it. WriteFileToStream
 * does the byte copy for both paths, and any failure becomes a false callback carrying the
 * exception message.
 */
package com.ralbedex.nativemedia;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class NativeMedia
{
	// Type: 0 = image, 1 = video, 2 = audio
	public static void SaveMedia(Context context, CompletedCallback callback, int type, String path, String album)
	{
		// These stay false and empty unless the whole try completes; the finally block reports
		// them.
		boolean success = false;
		String message = "";

		try
		{
			File origFile = new File(path);

			if (!origFile.exists())
			{
				throw new Exception("Original media file is missing or inaccessible!");
			}

			boolean isQOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

			String fullName = GetFileName(path);
			String ext = GetExtension(fullName);
			// Strips the extension and its dot: "clip.tar.gz" gives ext "gz" and name "clip.tar",
			// while "photo" has no extension and is kept whole.
			String nameWithoutExt = ext.length() > 0 ? fullName.substring(0, fullName.length() - ext.length() - 1) : fullName;
			// Null for a missing or unknown extension, and then no MIME_TYPE is stored.
			String mimeType = GetMimeType(ext);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, fullName);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fullName);
			// DATE_ADDED is in seconds, while DATE_TAKEN below is in milliseconds.
			values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);

			if (mimeType != null)
			{
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			}

			if (type == 0)
			{
				// EXIF codes become degrees; transposed and transverse images keep only their
				// rotation, and normal, undefined or flip-only codes store no ORIENTATION.
				int orientation = GetImageOrientation(context, path);

				switch (orientation)
				{
				case ExifInterface.ORIENTATION_ROTATE_180:
					values.put(MediaStore.MediaColumns.ORIENTATION, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
				case ExifInterface.ORIENTATION_TRANSVERSE:
					values.put(MediaStore.MediaColumns.ORIENTATION, 270);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
				case ExifInterface.ORIENTATION_TRANSPOSE:
					values.put(MediaStore.MediaColumns.ORIENTATION, 90);
					break;
				}
			}

			Uri collectionUri;

			switch (type)
			{
			case 0:
				collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case 1:
				collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			case 2:
				collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			default:
				// Types other than 0, 1 or 2 fail here, before anything is written.
				throw new Exception("Media type was invalid.");
			}

			if (isQOrHigher)
			{
				// From Android Q the file goes under DCIM/album through MediaStore (a sound file under
				// Music/album, as MediaStore refuses audio in DCIM), and IS_PENDING hides the row until
				// its bytes are written.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, (type == 2 ? "Music/" : "DCIM/") + album);
				values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
				values.put(MediaStore.MediaColumns.IS_PENDING, true);

				Uri uri = context.getContentResolver().insert(collectionUri, values);

				try (FileInputStream inputStream = new FileInputStream(origFile))
				{
					// A null uri means the insert failed; it is reported as a copy failure, and
					// nothing is deleted.
					if (uri == null || !WriteFileToStream(inputStream, context.getContentResolver().openOutputStream(uri)))
					{
						throw new Exception("Unable to copy file");
					}
					else
					{
						// Resends every value with IS_PENDING cleared, which makes the item
						// visible.
						values.put(MediaStore.MediaColumns.IS_PENDING, false);
						context.getContentResolver().update(uri, values, null, null);
					}
				}
				catch (Exception e)
				{
					// An entry whose copy failed is deleted again, so no hidden empty item is left.
					if (uri != null)
					{
						context.getContentResolver().delete(uri, null, null);
					}

					// Rethrown so the outer catch reports it through the callback.
					throw e;
				}
			}
			else
			{
				File saveFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album);
				saveFolder.mkdirs();

				File newFile = new File(saveFolder, fullName);

				if (newFile.exists())
				{
					int n = 0;

					// Append a number to the name until it no longer clashes with an existing file
					while (newFile.exists())
					{
						n++;
						// "photo.jpg" becomes "photo1.jpg", then "photo2.jpg", until a name is
						// free; TITLE and DISPLAY_NAME keep the original name.
						newFile = new File(saveFolder, nameWithoutExt + n + (ext.length() > 0 ? "." + ext : ""));
					}
				}

				// The original's stream is closed here too when the copy cannot be created.
				try (FileInputStream inputStream = new FileInputStream(origFile))
				{
					if (!WriteFileToStream(inputStream, new FileOutputStream(newFile)))
					{
						throw new Exception("Unable to copy file.");
					}
				}

				values.put(MediaStore.MediaColumns.DATA, newFile.getAbsolutePath());
				// Before Q the row points at the copy through DATA, and the broadcast asks the
				// scanner to index it.
				context.getContentResolver().insert(collectionUri, values);

				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanIntent.setData(Uri.fromFile(newFile));
				context.sendBroadcast(scanIntent);
			}

			success = true;
		}
		catch (Exception e)
		{
			Log.e("Unity", "Exception:", e);
			message = e.getMessage();
		}
		finally
		{
			// Runs exactly once on every path; a failure message comes from getMessage and can be
			// null.
			callback.OnComplete(success, success ? "File added to Gallery" : message);
		}
	}

	public static void CallbackTest(CompletedCallback callback) {
		// Test method to verify the CompletedCallback mechanism.
		Log.d("Unity", "CallbackTest Called");
		callback.OnComplete(true, "Test Successful");
	}

	private static String GetFileName(String path)
	{
		// "a/b/c.png" yields "c.png"; a path without a slash is returned whole.
		String[] pieces = path.split("/");
		return pieces[pieces.length - 1];
	}

	private static String GetExtension(String fullName)
	{
		// "archive." yields no extension, because split drops trailing empty pieces.
		String[] pieces = fullName.split("\\.");

		if (pieces.length > 1)
		{
			return pieces[pieces.length - 1];
		}

		return "";
	}

	private static String GetMimeType(String ext)
	{
		if (ext.length() > 0)
		{
			// A fixed locale means "JPG" is always looked up as "jpg".
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ENGLISH));
		}

		return null;
	}

	private static boolean WriteFileToStream(InputStream inputStream, OutputStream outputStream)
	{
		try
		{
			byte[] buffer = new byte[1024];
			int len;

			// Copies 1 KB at a time until read returns -1 at the end of the stream.
			while ((len = inputStream.read(buffer)) > 0)
			{
				outputStream.write(buffer, 0, len);
			}

			return true;
		}
		catch (Exception e)
		{
			Log.e("Unity", "Exception:", e);
			return false;
		}
		finally
		{
			// Each close is guarded separately, so a failing input close still lets the output
			// close; both streams are closed on every path.
			try
			{
				inputStream.close();
			}
			catch (Exception e)
			{
				Log.e("Unity", "Exception:", e);
			}

			try
			{
				outputStream.close();
			}
			catch (Exception e)
			{
				Log.e("Unity", "Exception:", e);
			}
		}
	}

	private static int GetImageOrientation(final Context context, final String imagePath)
	{
		Cursor cursor = null;

		try
		{
			ExifInterface exif = new ExifInterface(imagePath);
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			// A missing tag or an unreadable file falls through to the MediaStore lookup.
			if (exifOrientation != ExifInterface.ORIENTATION_UNDEFINED)
			{
				return exifOrientation;
			}
		}
		catch (Exception e) {}

		try
		{
			final String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
			// Reads the stored rotation, in degrees, of any gallery row with the same file path.
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.ImageColumns.DATA + " = ?", new String[] { imagePath }, null);

			if (cursor != null && cursor.moveToFirst())
			{
				int orientation = cursor.getInt(cursor.getColumnIndex(projection[0]));

				if (orientation == 90)
				{
					return ExifInterface.ORIENTATION_ROTATE_90;
				}
				else if (orientation == 180)
				{
					return ExifInterface.ORIENTATION_ROTATE_180;
				}
				else if (orientation == 270)
				{
					return ExifInterface.ORIENTATION_ROTATE_270;
				}

				// Any other degree value, including 0, counts as normal.
				return ExifInterface.ORIENTATION_NORMAL;
			}
		}
		catch (Exception e) {}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// Reached when neither source gives a value, so SaveMedia stores no ORIENTATION.
		return ExifInterface.ORIENTATION_UNDEFINED;
	}
}
