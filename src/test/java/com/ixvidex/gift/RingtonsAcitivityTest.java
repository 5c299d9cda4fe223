/*
 * Plays, downloads and sets a ringtone from the store list, then checks that the device's media
 * store is left intact. Media plays the device's media provider with an in-memory SQLite table. It
 * keeps the values and Uri of its last insert in static fields, which the test reads to see what
 * the app inserted and which Uri became the default ringtone. The clip's playing time comes from
 * ShadowMediaPlayer info registered for the clip's URL.
 */
package com.ixvidex.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingtonsAcitivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void previewDownloadAndSetAsRingtone() throws Exception {
		Activity entry = App.signUp("13800001111", "Alice");
		StickerMainActivityTest.strip(entry, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof RingtonsAcitivity && App.shows(App.top(), "Chime"), 10000));
		Activity a = App.top();
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.lvRingtones)).getRefreshableView();
		// The first ringtone of the first list in the app's ringtone store is the one backing row
		// 0.
		RingtonesInfo r = MeChatApp.mInstance.getRingtonesDB().ringtonesTopOrNew[0].lsRingtones.get(0);
		// The clip lasts 2 s, which the list gives and the device's player reads from the stream.
		assertEquals("00:02", ((TextView) lv.getChildAt(0).findViewById(R.id.tvTime)).getText().toString());
		// Registers a duration of 2000 ms for the clip's URL, so the shadow player reports 00:02.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(r.getUrl()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The helper shifts the position by one because the pull-to-refresh list counts its header
		// as row 0.
		StickerMainActivityTest.row(lv, 0);
		assertEquals("Chime", ((TextView) a.findViewById(R.id.tvPlaySong)).getText().toString());
		assertTrue(App.waitFor(() -> ((TextView) a.findViewById(R.id.tvPlayTime)).getText().toString().equals("00:02"), 5000));
		// The first tap on the progress control starts the download.
		lv.getChildAt(0).findViewById(R.id.gifProgressBar).performClick();
		// Waits until the app marks the ringtone present and the file holds the expected number of
		// bytes.
		assertTrue(App.waitFor(() -> r.isExist() && new File(r.getPath()).length() == 4044, 10000));
		// The device's media store, which already holds a song of the user's.
		Robolectric.setupContentProvider(Media.class, "media");
		ContentValues song = new ContentValues();
		song.put(MediaStore.MediaColumns.DATA, "/sdcard/Music/song.mp3");
		// Seeds one song of the user's into the provider before the ringtone is set.
		a.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
		// A second tap on the same control, now that the file exists, sets it as the ringtone.
		lv.getChildAt(0).findViewById(R.id.gifProgressBar).performClick();
		// The app inserted the downloaded file's path, and the Uri it got back became the default
		// ringtone.
		assertEquals(r.getPath(), Media.added.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Media.uri, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
		// Setting the ringtone leaves the user's song in the media store.
		try (Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + "=?", new String[] { "/sdcard/Music/song.mp3" }, null)) {
			// Exactly one row with the song's path must still be in the store.
			assertEquals(1, c.getCount());
		}
	}

	/** The media provider of a device: keeps each audio file's path, and the row inserted last. */
	public static class Media extends ContentProvider {
		/**
		 * Values passed to the last insert. The field is static because Robolectric creates the
		 * provider instance, so the test cannot hold it.
		 */
		static ContentValues added;
		/**
		 * Uri returned by the last insert.
		 */
		static Uri uri;
		/**
		 * In-memory database opened in onCreate; insert, delete and query all use it, so onCreate
		 * must run before any of them.
		 */
		private SQLiteDatabase db;

		@Override
		public Uri insert(Uri u, ContentValues v) {
			added = v;
			ContentValues row = new ContentValues();
			row.put(MediaStore.MediaColumns.DATA, v.getAsString(MediaStore.MediaColumns.DATA));
			// Stores only the path column and returns u with the new row id appended; in the
			// freshly created table the first insert gets id 1.
			return uri = ContentUris.withAppendedId(u, db.insert("audio", null, row));
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			// Deletes act on the same table, so anything the app deleted would be missing from the
			// test's later query.
			return db.delete("audio", s, a);
		}

		@Override
		public boolean onCreate() {
			// SQLiteDatabase.create(null) opens a database held in memory, so each provider
			// instance starts empty.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table audio(_id integer primary key, _data text)");
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Projection, selection, arguments and sort order pass straight to the table; grouping
			// and having are always null.
			return db.query("audio", p, s, a, null, null, o);
		}

		@Override
		public String getType(Uri u) {
			return null;
		}

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
