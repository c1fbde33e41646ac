/*
 * Tests SetRingtoneService the way a screen uses it: set() builds the screen's intent and runs
 * onHandleIntent on the test thread, then idles the main looper so the local broadcast reaches the
 * receiver that setUp registered, which adds each intent to received. The results are then read
 * back from RingtoneManager's defaults, Settings.System and the MediaStore row, and that row's
 * file is compared with the source bytes. The three cases are an asset set as the notification
 * sound, a remote file fetched through FeedServer set as the alarm sound, and a missing asset that
 * must leave the existing default alone.
 */
package com.lorririx.goodapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The service started as a screen starts it, its result caught as the screen's local receiver
 * catches it, the sound looked up in MediaStore and in the system settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * All actions and extras share this prefix; they must match the service's names exactly, or
	 * the receiver hears nothing.
	 */
	private static final String PREFIX = "com.lorririx.goodapp.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void setUp() {
		// Both the success and the error action pass the filter, so received.get(0) is the
		// service's first answer either way.
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory("android.intent.category.DEFAULT");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@Test
	public void anAssetBecomesTheNotificationSound() throws Exception {
		set(new AudioItem("morning_tone.wav", "Morning Tone", null, AudioItem.Source.ASSET), RingtoneManager.TYPE_NOTIFICATION);
		// The first broadcast must be the success action.
		assertEquals(PREFIX + "RINGTONE_SET", received.get(0).getAction());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// The default URI is expected to be written into Settings.System too, under the same
		// string.
		assertEquals(sound.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		// Returns the row's DATA path, which is the file the service copied.
		File copy = assertEntry(sound, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Morning Tone");
		// The copy must sit in the external storage's notifications folder.
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
		try (InputStream asset = app.getAssets().open("Audio286070/morning_tone.wav")) {
			// The asset path is the folder extra plus the item's file name, and the copy must
			// match it byte for byte.
			assertArrayEquals(readAll(asset), Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void aRemoteFileBecomesTheAlarmSound() throws Exception {
		// The server only has to run while the file is copied; the assertions afterwards read the
		// copy on disk.
		FeedServer host = new FeedServer();
		try {
			set(new AudioItem("http://podcasts.example.com/e1.mp3", "Episode 1", null, AudioItem.Source.REMOTE), RingtoneManager.TYPE_ALARM);
		} finally {
			host.stop();
		}
		assertEquals(PREFIX + "RINGTONE_SET", received.get(0).getAction());
		File copy = assertEntry(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM),
				MediaStore.Audio.AudioColumns.IS_ALARM, "Episode 1");
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS), copy.getParentFile());
		// FeedServer answers e1.mp3 with its FEED text, so the copy must hold exactly that text's
		// UTF-8 bytes.
		assertArrayEquals(FeedServer.FEED.getBytes("UTF-8"), Files.readAllBytes(copy.toPath()));
		// Setting the alarm must leave the notification default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aMissingFileIsAnErrorAndChangesNoDefault() {
		Uri before = Uri.parse("content://media/external/audio/media/1");
		// A known default is stored first, so the assertion at the end can show that the failure
		// changed nothing.
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, before);
		set(new AudioItem("missing.wav", "Missing", null, AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
		assertEquals(PREFIX + "ERROR", received.get(0).getAction());
		// The error message must name the full asset path, with the folder included.
		assertTrue(received.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE").contains("Audio286070/missing.wav"));
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	/**
	 * As Audio286070.setRingtone builds the intent, with the playlist's folder.
	 */
	private void set(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio286070");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// The service's work runs to completion on this thread before destroy.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
		// LocalBroadcastManager delivers on the main looper, so received stays empty until the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The MediaStore entry of the sound is flagged for its type and titled; returns its file.
	 */
	private File assertEntry(Uri sound, String flag, String title) {
		// The projection order fixes the columns: 0 is the type flag, 1 the title and 2 the file
		// path.
		try (Cursor cursor = app.getContentResolver().query(sound, new String[] { flag, MediaStore.MediaColumns.TITLE,
				MediaStore.MediaColumns.DATA }, null, null, null)) {
			// The sound URI must match exactly one row.
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			// The flag for the sound's type must be 1.
			assertEquals(1, cursor.getInt(0));
			assertEquals(title, cursor.getString(1));
			return new File(cursor.getString(2));
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads in 8192-byte chunks until read returns -1 at the end of the stream.
		for (int count; (count = in.read(buffer)) != -1;) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
