/*
 * Builds the sync adapter when Android creates the service and hands Android that adapter's binder
 * on each bind. The adapter's client is given GoogleHttpClient::new to make its HTTP clients and
 * protocol version 1.
 */
package com.google.android.syncadapters.bookmarks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.common.http.GoogleHttpClient;
import com.google.chrome.bookmarks.sync.api.impl.ChromeSyncClientImpl;

/**
 * The service that Android binds to run bookmark syncs.
 */
public class BookmarksSyncAdapterService extends Service {
  private static final int PROTOCOL_VERSION = 1;
  private BookmarksSyncAdapter mSyncAdapter;

  @Override
  public void onCreate() {
    // Android calls onCreate before onBind, so mSyncAdapter is set before the binder is asked for.
    mSyncAdapter = new BookmarksSyncAdapter(this,
        new ChromeSyncClientImpl(GoogleHttpClient::new, PROTOCOL_VERSION));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mSyncAdapter.getSyncAdapterBinder();
  }
}
