package com.google.android.syncadapters.bookmarks;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BrowserContract;
import android.provider.SyncStateContract;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import standin.BrowserProvider;
import standin.SyncManager;
import standin.SyncServer;

/**
 * One device of one account under Robolectric, syncing through the service's binder with the
 * sync server stand-in; the tests of the jobs build on it.
 */
public abstract class SyncHarness {
  static final Account ACCOUNT = new Account("user@example.com", "com.google");
  static final String TOKEN = "secret";

  Context mContext;
  SyncServer mServer;
  SyncManager mSyncManager;
  BrowserProvider mDevice;

  @Before
  public void setUp() throws Exception {
    mServer = new SyncServer(0, TOKEN, null);
    System.setProperty("googlehttpclient.base", "http://127.0.0.1:" + mServer.getPort());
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

  /** Returns the sync state that the adapter stored for the account, or null. */
  byte[] storedState() throws Exception {
    return SyncStateContract.Helpers.get(
        mContext.getContentResolver().acquireContentProviderClient(BrowserContract.AUTHORITY),
        BookmarksSyncAdapter.SYNC_STATE_URI_FOR_READ, ACCOUNT);
  }

  long localId(String title) {
    return BookmarksExample.find(mContext, ACCOUNT, "title", title);
  }
}
