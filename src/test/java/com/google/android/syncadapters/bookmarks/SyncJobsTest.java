package com.google.android.syncadapters.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BrowserContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import standin.BrowserProvider;
import standin.SyncManager;
import standin.SyncServer;

/**
 * Jobs 1 to 4, run as Android runs them: through the service's binder, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
  static final Account ACCOUNT = new Account("user@example.com", "com.google");
  static final String TOKEN = "secret";

  Context mContext;
  SyncServer mServer;
  SyncManager mSyncManager;
  BrowserProvider mDevice;

  static SyncServer startServer(Integer maxCommitBatchSize) throws Exception {
    final SyncServer server = new SyncServer(0, TOKEN, maxCommitBatchSize);
    System.setProperty("googlehttpclient.base", "http://127.0.0.1:" + server.getPort());
    return server;
  }

  @Before
  public void setUp() throws Exception {
    mServer = startServer(null);
    mContext = BookmarksExample.setUpDevice(ACCOUNT, TOKEN);
    mDevice = (BrowserProvider) mContext.getContentResolver()
        .acquireContentProviderClient(BrowserContract.AUTHORITY).getLocalContentProvider();
    mSyncManager = new SyncManager(mContext);
  }

  @After
  public void tearDown() {
    mServer.stop();
    System.clearProperty("googlehttpclient.base");
  }

  SyncResult sync() throws Exception {
    return mSyncManager.sync(ACCOUNT, new Bundle());
  }

  /** Switches the browser's provider to another device's, a new one if device is null. */
  BrowserProvider useDevice(BrowserProvider device) {
    if (device == null) {
      return Robolectric.setupContentProvider(BrowserProvider.class, BrowserContract.AUTHORITY);
    }
    ShadowContentResolver.registerProviderInternal(BrowserContract.AUTHORITY, device);
    return device;
  }

  long add(String title, String url, long parent) {
    return BookmarksExample.add(mContext, ACCOUNT, title, url, parent);
  }

  Uri bookmark(long id) {
    return ContentUris.withAppendedId(BrowserContract.Bookmarks.CONTENT_URI, id);
  }

  /** Returns the given columns of the account's row with that title (deleted ones too), or null. */
  String[] row(String title, String... columns) {
    try (Cursor c = mContext.getContentResolver().query(
        BrowserContract.Bookmarks.CONTENT_URI.buildUpon()
            .appendQueryParameter("show_deleted", "true").build(),
        columns, "title=? AND account_name=?", new String[] {title, ACCOUNT.name}, null)) {
      if (!c.moveToFirst()) {
        return null;
      }
      final String[] values = new String[columns.length];
      for (int i = 0; i < columns.length; i++) {
        values[i] = c.getString(i);
      }
      return values;
    }
  }

  long localId(String title) {
    return BookmarksExample.find(mContext, ACCOUNT, "title", title);
  }

  @Test
  public void startAndUpload_newFolderAndChildReachServer() throws Exception {
    sync();
    final long folder = add("Folder", null, localId("bookmark_bar"));
    add("Child", "http://example.com/", folder);

    final SyncResult result = sync();

    assertEquals(2, result.stats.numInserts);
    assertEquals(1, result.stats.numSkippedEntries); // the child waits for the folder's pass
    assertEquals("0", row("Folder", "dirty")[0]);
    assertEquals("0", row("Child", "dirty")[0]);
    assertNotNull(row("Folder", "sourceid")[0]);
    assertNotNull(row("Child", "sourceid")[0]);
    assertEquals(row("Folder", "sourceid")[0], row("Child", "parent_source")[0]);
  }

  @Test
  public void download_secondDeviceGetsTreeAndLaterOnlyChanges() throws Exception {
    sync();
    final long folder = add("Folder", null, localId("bookmark_bar"));
    add("Child", "http://example.com/", folder);
    sync();
    sync(); // takes in the server's copies of the rows just committed
    // The folder's rename gives it a higher version than its child: the child arrives first.
    final ContentValues rename = new ContentValues();
    rename.put("title", "Renamed");
    mContext.getContentResolver().update(bookmark(folder), rename, null, null);
    sync();

    useDevice(null);
    final SyncResult first = sync();

    assertEquals(6, first.stats.numEntries);
    assertEquals(row("bookmark_bar", "_id")[0], row("Renamed", "parent")[0]);
    assertEquals(row("Renamed", "_id")[0], row("Child", "parent")[0]);
    assertEquals("http://example.com/", row("Child", "url")[0]);
    assertEquals("0", row("Child", "dirty")[0]);

    final SyncResult second = sync();

    assertEquals(0, second.stats.numEntries);
  }

  @Test
  public void changeAndDeletion_reachTheOtherDevice() throws Exception {
    sync();
    final long bar = localId("bookmark_bar");
    final long kept = add("Kept", "http://kept.example/", bar);
    final long gone = add("Gone", "http://gone.example/", bar);
    sync();
    sync();
    final BrowserProvider second = useDevice(null);
    sync();
    useDevice(mDevice);
    final ContentValues change = new ContentValues();
    change.put("url", "http://changed.example/");
    mContext.getContentResolver().update(bookmark(kept), change, null, null);
    mContext.getContentResolver().delete(bookmark(gone), null, null);

    final SyncResult upload = sync();

    assertEquals(1, upload.stats.numUpdates);
    assertEquals(1, upload.stats.numDeletes);
    assertEquals(null, row("Gone", "_id"));
    useDevice(second);
    final SyncResult download = sync();
    assertEquals(2, download.stats.numEntries);
    assertEquals("http://changed.example/", row("Kept", "url")[0]);
    assertEquals(null, row("Gone", "_id"));
  }

  @Test
  public void initialize_setsSyncableFlagOnce() throws Exception {
    final Bundle initialize = new Bundle();
    initialize.putBoolean("initialize", true);
    BrowserContract.Settings.setSyncEnabled(mContext, true);

    mSyncManager.sync(ACCOUNT, initialize);

    assertEquals(1, ContentResolver.getIsSyncable(ACCOUNT, BrowserContract.AUTHORITY));
    BrowserContract.Settings.setSyncEnabled(mContext, false);
    final SyncResult again = mSyncManager.sync(ACCOUNT, initialize);
    assertEquals(1, ContentResolver.getIsSyncable(ACCOUNT, BrowserContract.AUTHORITY));
    assertEquals(null, row("bookmark_bar", "_id")); // an initialize sync does nothing else
    assertEquals(false, again.hasError());
  }
}
