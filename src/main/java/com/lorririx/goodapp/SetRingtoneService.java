/*
 * Runs one job per intent on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type extras, and openTrack opens the track's bytes. addToMediaStore writes them into
 * a new MediaStore entry and returns its content URI, which becomes the default sound of the type.
 * Any exception along the way sends ERROR in place of RINGTONE_SET.
 */
package com.lorririx.goodapp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as ringtone (type 1), notification sound (type 2) or alarm sound (type 4). The track,
 * an asset under the playlist folder or a remote file, is copied into the shared folder of its type
 * and added to MediaStore, and that entry becomes the default sound. The result goes out as a local
 * broadcast, RINGTONE_SET or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.lorririx.goodapp.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.lorririx.goodapp.SetRingtoneService.AUDIO_FOLDER");
		// A missing type means TYPE_RINGTONE; the folder is used only for assets.
		int type = intent.getIntExtra("com.lorririx.goodapp.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			Uri uri = addToMediaStore(openTrack(item, folder), item, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent("com.lorririx.goodapp.SetRingtoneService.RINGTONE_SET");
		} catch (Exception e) {
			result = new Intent("com.lorririx.goodapp.SetRingtoneService.ERROR");
			result.putExtra("com.lorririx.goodapp.SetRingtoneService.ERROR_MESSAGE", e.toString());
		}
		// A receiver's filter must list CATEGORY_DEFAULT to match this broadcast, as every
		// category of an intent has to be in the filter.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// The asset path joins the folder and the item's uri, e.g. folder Audio286071 and uri
			// chime.wav open Audio286071/chime.wav.
			return getAssets().open(folder + "/" + item.uri);
		}
		// A URL whose connection is not an HttpURLConnection fails the cast with a
		// ClassCastException, which onHandleIntent reports as ERROR.
		return ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream();
	}

	/**
	 * From API 29 MediaStore creates the file in the type's folder and the track is written into
	 * it; before that the file is written there first and then added by its path.
	 */
	private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
		// Type 1 maps to Ringtones, 2 to Notifications and any other value to Alarms; the IS_ flag
		// below follows the same choice.
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
				: type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
						: MediaStore.Audio.AudioColumns.IS_ALARM, true);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// insert returns null when the row cannot be created; nothing is then written, and the
			// check below throws.
			if (uri != null) {
				copy(in, resolver.openOutputStream(uri));
			}
		} else {
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		if (uri == null) {
			throw new IOException("Unable to add " + name + " to MediaStore");
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 only at end of stream; each pass writes just the count of bytes
			// actually read.
			for (int count; (count = in.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
