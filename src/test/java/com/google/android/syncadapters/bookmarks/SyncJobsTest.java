/*
 * Each test drives whole syncs through SyncHarness.sync() against a local sync server, reading the
 * result counts, the provider's rows and the stored sync state. A second device of the same
 * account is played by pointing the content resolver at a fresh provider with useDevice(null), and
 * useDevice(mDevice) switches back to the first. Most tests open with a plain sync, after which
 * localId can find the bookmark_bar row. Batch size is set through a system property for the
 * length of one sync and cleared right after it.
 */
package com.google.android.syncadapters.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.BrowserContract;
import android.provider.SyncStateContract;

import com.google.common.io.protocol.ProtoBuf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BrowserProvider;

/**
 * Jobs 1 to 4, run as Android runs them: through the service's binder, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends SyncHarness {
  @Test
  public void startAndUpload_newFolderAndChildReachServer() throws Exception {
    // This opening sync runs before any add, so that bookmark_bar exists for localId and the adds
    // land under it.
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
    // parent_source comes from the provider view's join of the child's parent onto the folder's
    // row, so it equals the folder's sourceid while the child still points at the folder's local
    // _id.
    assertEquals(row("Folder", "sourceid")[0], row("Child", "parent_source")[0]);
  }

  @Test
  public void download_secondDeviceGetsTreeAndLaterOnlyChanges() throws Exception {
    sync();
    final long folder = add("Folder", null, localId("bookmark_bar"));
    add("Child", "http://example.com/", folder);
    // The folder and child are uploaded here, so the rename below is a change to rows the server
    // already holds.
    sync();
    sync(); // takes in the server's copies of the rows just committed
    // The folder's rename gives it a higher version than its child: the child arrives first.
    final ContentValues rename = new ContentValues();
    rename.put("title", "Renamed");
    mContext.getContentResolver().update(bookmark(folder), rename, null, null);
    sync();

    // From here the resolver reaches a new, empty provider with the same account: mDevice keeps
    // the first device's rows.
    useDevice(null);
    // A limit of two items per batch makes the download take several round trips, which tests that
    // the sync keeps asking while the server reports more.
    System.setProperty("google_chrome_bookmarks_sync_num_items_per_batch", "2");
    final SyncResult first = sync(); // in batches of two while the server says more remain
    System.clearProperty("google_chrome_bookmarks_sync_num_items_per_batch");

    // Six is the four entries the empty account downloads (see the stored-version test) plus
    // Renamed and Child.
    assertEquals(6, first.stats.numEntries);
    final BookmarksSyncAdapter.ClientSyncState state =
        BookmarksSyncAdapter.ClientSyncState.parseFrom(storedState());
    assertNotNull(state.getClientGuid());
    assertNotNull(state.getServerBday());
    assertEquals(row("bookmark_bar", "_id")[0], row("Renamed", "parent")[0]);
    // Both parents are checked as local _id values. This shows that the child, which came before
    // Renamed, was tied to it once the folder arrived.
    assertEquals(row("Renamed", "_id")[0], row("Child", "parent")[0]);
    assertEquals("http://example.com/", row("Child", "url")[0]);
    assertEquals("0", row("Child", "dirty")[0]);

    final SyncResult second = sync();

    // With nothing changed on the server, a repeat sync brings no entries, so the stored state
    // carried the download position forward.
    assertEquals(0, second.stats.numEntries);
  }

  @Test
  public void download_fromStoredRemoteVersion_continuesWithServerToken() throws Exception {
    // Tag 1 holds the remote version as a long and tag 2 the guid as a string. parseFrom has to
    // accept this layout, and the guid must survive into the state stored afterwards.
    final ProtoBuf stored = new ProtoBuf(null); // the older form of the state: a remote version
    stored.addLong(1, 0L);
    stored.addString(2, "guid");
    SyncStateContract.Helpers.set(
        mContext.getContentResolver().acquireContentProviderClient(BrowserContract.AUTHORITY),
        BookmarksSyncAdapter.SYNC_STATE_URI_FOR_WRITE, ACCOUNT, stored.toByteArray());
    System.setProperty("google_chrome_bookmarks_sync_num_items_per_batch", "2");
    final SyncResult result = sync(); // the four permanent folders, in two batches
    System.clearProperty("google_chrome_bookmarks_sync_num_items_per_batch");

    assertEquals(false, result.hasError());
    // Remote version 0 gives the whole tree, four entries, and hasError stays false, so the old
    // form did not stop the download.
    assertEquals(4, result.stats.numEntries);
    assertEquals("guid",
        BookmarksSyncAdapter.ClientSyncState.parseFrom(storedState()).getClientGuid());
  }

  @Test
  public void changeAndDeletion_reachTheOtherDevice() throws Exception {
    sync();
    final long bar = localId("bookmark_bar");
    final long kept = add("Kept", "http://kept.example/", bar);
    final long gone = add("Gone", "http://gone.example/", bar);
    sync();
    // As in the download test, the extra sync takes in the server's copies, so both rows are clean
    // before the second device copies the tree.
    sync();
    final BrowserProvider second = useDevice(null);
    // The second device's first sync brings in Kept and Gone.
    sync();
    useDevice(mDevice);
    final ContentValues change = new ContentValues();
    change.put("url", "http://changed.example/");
    mContext.getContentResolver().update(bookmark(kept), change, null, null);
    // A delete without caller_is_syncadapter only marks the row deleted and dirty, so the upload
    // below has to report it.
    mContext.getContentResolver().delete(bookmark(gone), null, null);

    final SyncResult upload = sync();

    assertEquals(1, upload.stats.numUpdates);
    assertEquals(1, upload.stats.numDeletes);
    // row reads with show_deleted=true, so null means the marked row was removed outright once the
    // upload went through.
    assertEquals(null, row("Gone", "_id"));
    useDevice(second);
    final SyncResult download = sync();
    // Two entries: the changed Kept and the deleted Gone.
    assertEquals(2, download.stats.numEntries);
    assertEquals("http://changed.example/", row("Kept", "url")[0]);
    assertEquals(null, row("Gone", "_id"));
  }

  @Test
  public void initialize_setsSyncableFlagOnce() throws Exception {
    final Bundle initialize = new Bundle();
    initialize.putBoolean("initialize", true);
    // With sync enabled in the browser settings, an initialize sync should mark the account
    // syncable.
    BrowserContract.Settings.setSyncEnabled(mContext, true);

    mSyncManager.sync(ACCOUNT, initialize);

    assertEquals(1, ContentResolver.getIsSyncable(ACCOUNT, BrowserContract.AUTHORITY));
    BrowserContract.Settings.setSyncEnabled(mContext, false);
    final SyncResult again = mSyncManager.sync(ACCOUNT, initialize);
    // The flag stays 1 even though the setting is now off, so a later initialize does not set it
    // again.
    assertEquals(1, ContentResolver.getIsSyncable(ACCOUNT, BrowserContract.AUTHORITY));
    assertEquals(null, row("bookmark_bar", "_id")); // an initialize sync does nothing else
    assertEquals(false, again.hasError());
  }
}
