/*
 * Two-way bookmark sync for one account between the browser's bookmark table and a remote sync
 * server. It first pulls server changes in a loop and puts each entity on a bounded update queue.
 * A Reader thread matches each entity to a local row and passes the pair on a merge queue to a
 * Merger thread, which writes batches of provider operations. After both workers finish, the
 * newest progress marker is stored in the sync-state table. Dirty local rows are then read page by
 * page, posted as commits, and the server's answers are written back. The persisted
 * ClientSyncState (client GUID, server birthday, progress token) and the commit batch size, which
 * the server can change during the pull, are the only state carried between the phases.
 */
package com.google.android.syncadapters.bookmarks;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.content.SyncStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BrowserContract;
import android.provider.SyncStateContract;
import android.util.EventLog;
import android.util.Log;
import android.util.Pair;

import com.google.android.common.LoggingThreadedSyncAdapter;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.SubscribedFeeds;
import com.google.chrome.bookmarks.sync.api.AuthInfo;
import com.google.chrome.bookmarks.sync.api.ChromeHttpException;
import com.google.chrome.bookmarks.sync.api.ChromeSyncClient;
import com.google.chrome.bookmarks.sync.api.data.CommitResult;
import com.google.chrome.bookmarks.sync.api.data.Folder;
import com.google.chrome.bookmarks.sync.api.data.Leaf;
import com.google.chrome.bookmarks.sync.api.data.SyncableItem;
import com.google.chrome.bookmarks.sync.api.data.UpdateResult;
import com.google.chrome.bookmarks.sync.api.impl.PrettyPrinter;
import com.google.common.collect.Maps;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;
import com.google.personalization.chrome.cosmosync.server.syncproto.Bookmarks;
import com.google.personalization.chrome.cosmosync.server.syncproto.Sync;
import com.google.protobuf.ByteString;
import com.google.wireless.gdata2.client.AuthenticationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Syncs bookmarks between the local bookmark DB and a chrome server.
 * <p>
 * First, we read remote changes and apply them to the local DB.
 * Then, we read local changes from the database and post them to Chrome.
 */
// Conflicts are resolved by taking the remote copy.
public class BookmarksSyncAdapter extends LoggingThreadedSyncAdapter {

  private static final String TAG = "BookmarksSync";
  /**
   * Account columns of the bookmark and sync-state tables; every selection in this class scopes
   * its rows to one account with these two.
   */
  private static final String ACCOUNT_NAME = "account_name";
  private static final String ACCOUNT_TYPE = "account_type";
  /**
   * Used both as the auth token type requested for the account and as the service name of the
   * subscribed feed.
   */
  private static final String CHROMIUM_SYNC = "chromiumsync";
  private static final String BROWSER_AUTHORITY = "com.android.browser";
  /**
   * Only this HTTP status invalidates the cached auth token; every other HTTP error is counted as
   * an I/O error.
   */
  private static final int HTTP_STATUS_UNAUTHORIZED = 401;
  /**
   * Bounds for a commit batch size sent by the server: handleCommandFromServer clamps it to at
   * most the default maximum and ignores values below this minimum.
   */
  private static final int MIN_COMMIT_BATCH_SIZE = 5;
  private static final int DEFAULT_MAX_COMMIT_BATCH_SIZE = 100;
  /**
   * Default page size requested per update call; Gservices can override it on every loop round.
   */
  private static final int DEFAULT_NUM_ITEMS_PER_BATCH = 100;
  /**
   * Data type id that the first progress marker in an update response must carry; any other id
   * aborts the pull with a ChromeProtocolException.
   */
  private static final int BOOKMARK_DATA_TYPE_ID = 32904;

  /**
   * Capacity of both the update queue and the merge queue unless Gservices sets another value.
   */
  private static final int DEFAULT_QUEUE_SIZE = 20;
  /**
   * The merger takes at most this many merge entries per provider batch, so one applyBatch covers
   * up to ten server entities plus their orphan fixes.
   */
  private static final int MERGE_BATCH_SIZE = 10;
  /**
   * Caps both the number of update requests in one pull and the number of dirty-row query rounds
   * in one commit phase.
   */
  private static final int NUM_RETRY_LOOPS = 50;

  /**
   * The sync state data we keep persistently: the progress marker token (or remote version),
   * the client GUID and the server birthday.
   */
  static class ClientSyncState {
    /**
     * Each constructor sets one of mRemoteVersion and mProgressMarkerToken and leaves the other
     * null, so a state never holds both.
     */
    private final Long mRemoteVersion;
    private final byte[] mProgressMarkerToken;
    private final String mClientGuid;
    private final String mServerBday;

    /**
     * These are the field identifiers that are used to pack the state into a protocol buffer.
     */
    private static final int CLIENT_SYNC_STATE_REMOTE_VERSION_ID = 1;
    private static final int CLIENT_GUID_ID = 2;
    private static final int SERVER_BDAY_ID = 3;
    private static final int PROGRESS_MARKER_ID = 4;

    /**
     * One shared type description for parsing and serialising; the static block registers the four
     * field ids on it before any parseFrom or toBytes call.
     */
    private static final ProtoBufType type = new ProtoBufType("BookmarkSyncState");
    static {
      type.addElement(531, CLIENT_SYNC_STATE_REMOTE_VERSION_ID, null);
      type.addElement(548, CLIENT_GUID_ID, null);
      type.addElement(548, SERVER_BDAY_ID, null);
      type.addElement(547, PROGRESS_MARKER_ID, null);
    }

    /**
     * Version-based state; only parseFrom reaches it, when stored bytes carry a version but no
     * progress token.
     */
    private ClientSyncState(Long remoteVersion, String clientGuid, String serverBday) {
      mRemoteVersion = remoteVersion;
      mClientGuid = clientGuid;
      mServerBday = serverBday;
      mProgressMarkerToken = null;
    }

    /**
     * Token-based state; the Builder always uses this constructor, so every state built in this
     * class has a null remote version.
     */
    private ClientSyncState(byte[] progressMarkerToken, String clientGuid, String serverBday) {
      mRemoteVersion = null;
      mProgressMarkerToken = progressMarkerToken;
      mClientGuid = clientGuid;
      mServerBday = serverBday;
    }

    /**
     * Starts empty: GUID, birthday and token all null until set.
     */
    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * Copies only the client GUID and server birthday of the given state; the token starts null
     * unless set.
     */
    public static Builder newBuilder(ClientSyncState clone) {
      return new Builder(clone);
    }

    /**
     * Mutable collector whose build() produces a token-based ClientSyncState from whatever fields
     * were set.
     */
    public static class Builder {
      private byte[] mProgressMarkerToken;
      private String mClientGuid;
      private String mServerBday;

      private Builder() {
      }

      private Builder(ClientSyncState clone) {
        this.mClientGuid = clone.mClientGuid;
        this.mServerBday = clone.mServerBday;
      }

      public Builder setProgressMarkerToken(byte[] progressMarker) {
        this.mProgressMarkerToken = progressMarker;
        return this;
      }

      public Builder setClientGuid(String clientGuid) {
        this.mClientGuid = clientGuid;
        return this;
      }

      public Builder setServerBday(String serverBday) {
        this.mServerBday = serverBday;
        return this;
      }

      public ClientSyncState build() {
        return new ClientSyncState(mProgressMarkerToken, mClientGuid, mServerBday);
      }
    }

    /**
     * Missing GUID or birthday fields become null. A stored token wins over a stored version:
     * bytes holding both give a token state, bytes holding only a version give a version state,
     * and bytes holding neither give a state whose version and token are both null. A parse
     * failure is rethrown as ProviderException, which the sync counts as an I/O error.
     */
    public static ClientSyncState parseFrom(byte[] b) throws ProviderException {
      ProtoBuf item = new ProtoBuf(type);
      try {
        item.parse(b);
      } catch (IOException e) {
        throw new ProviderException(e);
      }

      String clientGuid = (item.has(CLIENT_GUID_ID)) ? item.getString(CLIENT_GUID_ID) : null;
      String serverBday = (item.has(SERVER_BDAY_ID)) ? item.getString(SERVER_BDAY_ID) : null;

      ClientSyncState state;
      if (item.has(PROGRESS_MARKER_ID)) {
        byte[] progressMarkerToken = item.getBytes(PROGRESS_MARKER_ID);
        state = new ClientSyncState(progressMarkerToken, clientGuid, serverBday);
      } else {
        Long remoteVersion =
            (item.has(CLIENT_SYNC_STATE_REMOTE_VERSION_ID))
                ? item.getLong(CLIENT_SYNC_STATE_REMOTE_VERSION_ID)
                : null;
        state = new ClientSyncState(remoteVersion, clientGuid, serverBday);
      }

      return state;
    }

    /**
     * Mirror of parseFrom: the token is written if present, otherwise the version if present, and
     * null strings are left out, so a state built with only a GUID serialises to a single field.
     */
    public byte[] toBytes() throws IOException {
      ProtoBuf item = new ProtoBuf(type);
      if (mProgressMarkerToken != null) {
        item.addBytes(PROGRESS_MARKER_ID, mProgressMarkerToken);
      } else if (mRemoteVersion != null) {
        item.addLong(CLIENT_SYNC_STATE_REMOTE_VERSION_ID, mRemoteVersion);
      }

      if (mClientGuid != null) item.addString(CLIENT_GUID_ID, mClientGuid);
      if (mServerBday != null) item.addString(SERVER_BDAY_ID, mServerBday);
      return item.toByteArray();
    }

    /**
     * Null for any state built with the Builder, and for parsed state that held a token.
     */
    public Long getRemoteVersion() {
      return mRemoteVersion;
    }

    public String getClientGuid() {
      return mClientGuid;
    }

    public String getServerBday() {
      return mServerBday;
    }

    public byte[] getProgressMarkerToken() {
      return mProgressMarkerToken;
    }

    @Override
    public String toString() {
      return "remoteVersion: "
          + mRemoteVersion
          + "; clientGuid:"
          + mClientGuid
          + "; serverBday:"
          + mServerBday
          + "; progressMarkerToken:"
          + mProgressMarkerToken;
    }
  }

  /**
   * URIs for getting sync state and bookmarks.
   */
  static final Uri SYNC_STATE_URI_FOR_READ = BrowserContract.SyncState.CONTENT_URI
      .buildUpon().appendQueryParameter("show_deleted", "true").build();
  /**
   * Write URIs add caller_is_syncadapter=true and read URIs add show_deleted=true; every provider
   * write in this class goes through a write URI and the commit query and id lookups go through
   * the read URI.
   */
  static final Uri SYNC_STATE_URI_FOR_WRITE = BrowserContract.SyncState.CONTENT_URI
      .buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
  static Uri BOOKMARKS_URI_FOR_READ = BrowserContract.Bookmarks.CONTENT_URI
      .buildUpon().appendQueryParameter("show_deleted", "true").build();
  static Uri BOOKMARKS_URI_FOR_WRITE = BrowserContract.Bookmarks.CONTENT_URI
      .buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();

  /**
   * Projections for local bookmarks table.
   */
  static final String PROJ_BOOKMARKS[] = new String[] {
    "title",  // 0
    "url",  // 1
    "favicon",  // 2
    "_id",  // 3
    "parent",  // 4
    "folder",  // 5
    "position",  // 6
    "insert_after",  // 7
    "version",  // 8
    "deleted",  // 9
    "dirty",  // 10
    "sourceid",  // 11
    "created",  // 12
    "modified",  // 13
    "parent_source",  // 14
    "insert_after_source",  // 15
    "sync2",  // 16
    "sync3",  // 17
    "sync4" // 18
  };

  /**
   * Initial remote version and the local id that stands for the root.
   */
  private static long INITIAL_VERSION = 0;
  /**
   * Local id standing for the root; an insert_after value equal to it is sent to the server as an
   * empty predecessor id.
   */
  private static long ROOT_ID = 0;

  // Column indices into PROJ_BOOKMARKS.
  public static int PROJ_TITLE = 0;
  public static int PROJ_URL = 1;
  public static int PROJ_FAVICON = 2;
  public static int PROJ_LOCAL_ID = 3;
  public static int PROJ_LOCAL_PARENT_ID = 4;
  public static int PROJ_IS_FOLDER = 5;
  public static int PROJ_POSITION = 6;
  public static int PROJ_INSERT_AFTER = 7;
  public static int PROJ_LOCAL_VERSION = 8;
  public static int PROJ_IS_DELETED = 9;
  public static int PROJ_DIRTY = 10;
  /**
   * sourceid holds the server's id for a row; commit responses write it and the reader and id
   * helpers look rows up by it.
   */
  public static int PROJ_REMOTE_ID = 11;
  public static int PROJ_DATE_CREATED = 12;
  public static int PROJ_DATE_MODIFIED = 13;
  public static int PROJ_REMOTE_PARENT_ID = 14;
  public static int PROJ_REMOTE_INSERT_AFTER = 15;
  /**
   * sync2 holds the server's version of a row; a successful commit response writes the returned
   * version into it.
   */
  public static int PROJ_REMOTE_VERSION = 16;
  /**
   * sync3 and sync4 hold the server-unique and client-unique tags that the reader's tag selections
   * match on.
   */
  public static int PROJ_SERVER_UNIQUE_TAG = 17;
  public static int PROJ_CLIENT_UNIQUE_TAG = 18;

  private final ChromeSyncClient mSyncClient;
  /**
   * Two threads so that one Reader and one Merger can run at the same time; each sync submits
   * exactly one of each.
   */
  private final ExecutorService mThreadPool = Executors.newFixedThreadPool(2);

  // Limit how many commits we send to server in one batch.
  private int mMaxCommitBatchSize = DEFAULT_MAX_COMMIT_BATCH_SIZE;

  private AuthInfo.Builder mAuthInfoBuilder;

  public BookmarksSyncAdapter(Context context, ChromeSyncClient syncClient) {
    super(context, false);
    mSyncClient = syncClient;
    // Default builder for auth info; setAuthInfoBuilder can replace it before a sync starts.
    mAuthInfoBuilder = new AuthInfo.DefaultBuilder();
  }

  /**
   * The replacement is used from the next onPerformLoggedSync call on, since the builder is read
   * at the start of each sync.
   */
  public void setAuthInfoBuilder(AuthInfo.Builder authInfoBuilder) {
    mAuthInfoBuilder = authInfoBuilder;
  }

  /**
   * Performs the sync. When a failure occurs, one of these fields in SyncResult is filled in:
   *
   * <ul>
   * <li>stats.numAuthExceptions
   * <li>stats.numIoExceptions
   * <li>stats.numParseExceptions
   * </ul>
   */
  @Override
  public void onPerformLoggedSync(
      Account account,
      Bundle extras,
      String authority,
      ContentProviderClient provider,
      SyncResult syncResult) {
    // Built once per sync and passed down to every server call, so a token invalidation below
    // affects the same token that was used.
    AuthInfo authInfo =
        mAuthInfoBuilder
            .setContext(getContext().getApplicationContext())
            .setAccount(account)
            .setAuthTokenType(CHROMIUM_SYNC)
            .build();

    try {
      // Exceptions from either sync phase land in the catch clauses below, each bumping exactly
      // one SyncResult counter, except interruption, which bumps none.
      innerPerformSync(extras, authority, provider, syncResult, authInfo);

      // Before exiting, make sure that our account is subscribed to the bookmarks feed.
      maybeUpdateSubscribedFeeds(account);
    } catch (RemoteException e) {
      // A provider RemoteException is counted as a parse exception, which the framework treats as
      // a hard error.
      syncResult.stats.numParseExceptions++;
      Log.i(TAG, "Sync failed due to provider issue: " + e.getLocalizedMessage());
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "Error details: ", e);
      }
    } catch (ChromeHttpException e) {
      // A 401 drops the cached token so the next sync requests a fresh one; it counts as an auth
      // error, while any other status counts as an I/O error.
      if (e.getStatusCode() == HTTP_STATUS_UNAUTHORIZED) {
        authInfo.invalidateAuthToken();
        syncResult.stats.numAuthExceptions++;
      } else {
        syncResult.stats.numIoExceptions++;
      }
      Log.i(TAG, "Sync failed due to http error code " + e.getStatusCode());
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "Error details: " + e.getStatusCode(), e);
      }
    } catch (ChromeProtocolException e) {
      syncResult.stats.numParseExceptions++;
      Log.i(TAG, "Sync failed due to hard error: " + e.getLocalizedMessage());
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "Error details: ", e);
      }
    } catch (IOException e) {
      syncResult.stats.numIoExceptions++;
      Log.i(TAG, "Sync failed due to soft error: " + e.getLocalizedMessage());
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "Error details: ", e);
      }
    } catch (ProviderException e) {
      // A ProviderException, for example from unreadable stored sync state, is counted as a soft
      // I/O error.
      syncResult.stats.numIoExceptions++;
      Log.i(TAG, "Sync failed due to provider issue: " + e.getLocalizedMessage());
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "Error details: ", e);
      }
    } catch (AuthenticationException e) {
      // AuthenticationException is raised for auth-related server error codes and reporter
      // ERROR_AUTH; the token is invalidated just as for a 401.
      authInfo.invalidateAuthToken();
      syncResult.stats.numAuthExceptions++;
      Log.i(TAG, "Sync failed due to authentication issue: " + e.getLocalizedMessage());
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "Error details: ", e);
      }
    } catch (InterruptedException e) {
      Log.i(TAG, "Sync failed due to thread interruption.");
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "Error details: ", e);
      }
      // Restores the interrupt flag that catching InterruptedException cleared, so the calling
      // thread still sees the interruption.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * For the given account, makes sure that the bookmarks feed is subscribed and removes any other
   * subscribed feeds of the account for the browser authority.
   *
   * @param account The account to subscribe
   */
  private void maybeUpdateSubscribedFeeds(Account account) {
    // The only feed this adapter wants subscribed for the browser authority of the account.
    String subscriptionUrl = "bookmarks";

    // Maps each existing feed to its row id; if two rows share a feed value, only the last row's
    // id is kept, and the other row is neither kept nor deleted here.
    HashMap<String, Long> existingFeeds = Maps.newHashMap();
    ContentResolver cr = getContext().getContentResolver();
    final String[] projection = new String[] {"_id", "feed"};
    final String[] selectionArgs =
        new String[] {account.name, account.type, BROWSER_AUTHORITY};
    final Cursor c =
        cr.query(SubscribedFeeds.Feeds.CONTENT_URI, projection,
            "_sync_account=? AND _sync_account_type=? AND authority=?",
            selectionArgs, null);
    try {
      while (c.moveToNext()) {
        final long id = c.getLong(0);
        final String feed = c.getString(1);
        existingFeeds.put(feed, id);
      }
    } finally {
      c.close();
    }

    // Missing feed is inserted; an existing one is taken out of the map so the cleanup loop below
    // does not delete it.
    if (!existingFeeds.containsKey(subscriptionUrl)) {
      ContentValues contentValues = new ContentValues();
      contentValues.put("_sync_account", account.name);
      contentValues.put("_sync_account_type", account.type);
      contentValues.put("feed", subscriptionUrl);
      contentValues.put("service", CHROMIUM_SYNC);
      contentValues.put("authority", BROWSER_AUTHORITY);
      cr.insert(SubscribedFeeds.Feeds.CONTENT_URI, contentValues);
    } else {
      existingFeeds.remove(subscriptionUrl);
    }

    // Remove other stale subscriptions
    for (Map.Entry<String, Long> existing : existingFeeds.entrySet()) {
      final long id = existing.getValue();
      cr.delete(ContentUris.withAppendedId(SubscribedFeeds.Feeds.CONTENT_URI, id), null, null);
    }
  }

  /**
   * A random UUID string; it becomes the client GUID only on the first sync of an account, when no
   * sync state exists yet.
   */
  private String generateNewGuid() {
    return UUID.randomUUID().toString();
  }

  /**
   * Pulls the server updates into the local database, then commits the local changes.
   */
  private void innerPerformSync(Bundle extras, String authority,
      ContentProviderClient provider, SyncResult syncResult, AuthInfo authInfo)
      throws RemoteException, IOException, AuthenticationException,
      ChromeHttpException, ChromeProtocolException, InterruptedException, ProviderException {
    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(
          TAG,
          "Commencing sync of bookmarks for "
              + authInfo.getAccountName()
              + "; "
              + authInfo.getAccountType());
    }

    // If we cannot obtain the account information, abort the sync early on.
    if (authInfo.getAccountName() == null || authInfo.getAccountType() == null) {
      // Missing account data is reported as an auth error and ends the sync without touching the
      // provider or network.
      syncResult.stats.numAuthExceptions++;
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "The account is either missing a name or type.");
      }
      return;
    }

    // All later provider writes and queries use this account from the auth info rather than the
    // one passed to onPerformLoggedSync.
    Account account = authInfo.getAccount();

    // Sync is enabled either by the Gservices flag or by the browser setting.
    final boolean syncEnabled;
    // syncEnabled is read only by the initialize branch below; a normal sync runs regardless of
    // its value.
    if (Gservices.getBoolean(getContext().getContentResolver(),
        "google_chrome_bookmarks_sync_enabled", false)) {
      syncEnabled = true;
    } else {
      syncEnabled = BrowserContract.Settings.isSyncEnabled(getContext());
    }

    // An initialize request only sets up the syncable flag, if it is not set yet.
    if (extras.getBoolean("initialize", false)) {
      // A value below zero means the syncable flag was never set, so an existing 0 or 1 is left
      // alone; the initialize request then returns without syncing.
      if (ContentResolver.getIsSyncable(account, authority) < 0) {
        ContentResolver.setIsSyncable(account, authority, syncEnabled ? 1 : 0);
      }
      return;
    }

    // ==========================================================================
    // 1) Collect server changes and apply them locally.
    // ==========================================================================

    // Get the persisted sync state. If there is no state, then this is the first sync.
    ClientSyncState syncState;
    // Sync state is stored per account; null means this account has never synced.
    final byte[] syncStateBytes = SyncStateContract.Helpers.get(
        provider, SYNC_STATE_URI_FOR_READ, account);

    // The fresh state is written before any network call, so the GUID generated here is reused
    // even if this first sync fails later.
    if (null == syncStateBytes) {
      // Get a new sync guid and store the state for the first time.
      syncState =
          ClientSyncState.newBuilder()
              .setClientGuid(generateNewGuid())
              .setServerBday(null) // unknown at the first sync
              .build();
      SyncStateContract.Helpers.set(
          provider, SYNC_STATE_URI_FOR_WRITE, account, syncState.toBytes());
    } else {
      // Stored bytes that fail to parse raise ProviderException and end the sync before any worker
      // starts.
      syncState = ClientSyncState.parseFrom(syncStateBytes);
    }

    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "Initial sync state: " + syncState.toString());
    }

    // GServices can override max queue size.
    final int queueSize =
        Gservices.getInt(getContext().getContentResolver(),
            "google_chrome_bookmarks_sync_max_queue_size", DEFAULT_QUEUE_SIZE);

    // Spin up a reader thread that matches server entries with local records.
    UpdateQueue updateQueue = new UpdateQueue(queueSize);
    // The reader creates its own merge queue with the same capacity; the merger below must be
    // given that same queue via getMergeQueue.
    Reader reader = new Reader(updateQueue, syncState.getClientGuid(), account, provider, queueSize);
    // Both workers start before the first request, so entities are matched and merged while later
    // pages are still being fetched.
    mThreadPool.execute(reader);

    // Spin up a merger thread to evaluate the incoming changes and update the local bookmarks.
    Merger merger =
        new Merger(reader.getMergeQueue(), syncState, account, syncResult.stats, provider);
    // The merger holds the state loaded above; it is not updated with the birthday stored later in
    // the loop.
    mThreadPool.execute(merger);

    // Get updates from the server and enqueue them for processing by the reader
    int loopCount = 0;
    // Set when the pull stops early; the progress marker is still stored, but commits are skipped
    // with an IOException.
    boolean fatalErrorEncountered = false;
    // Loop-local cursors: the token replaces the version after the first marker arrives, and the
    // birthday stays as loaded even if the loop stores a new one.
    Long fromRemoteVersion = syncState.getRemoteVersion();
    byte[] fromProgressMarkerToken = syncState.getProgressMarkerToken();
    String serverBday = syncState.getServerBday();
    try {
      do {
        try {
          loopCount++; // Avoid an infinite loop.
          // Example: a server that never reports zero changes remaining gets 50 requests; on the
          // 51st pass this branch sets tooManyRetries and stops the pull.
          if (loopCount > NUM_RETRY_LOOPS) {
            fatalErrorEncountered = true;
            syncResult.tooManyRetries = true;
            break;
          }

          if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Update loop " + loopCount);
          }

          // Bail out and finish up, if the reader or the merger have encountered an error.
          if (reader.getStatus().hasFailed()) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "Bailing due to reader error: " + reader.getStatus() + ":" + reader.getMessage());
            }
            // A failed worker stops further requests; its exact status is turned into an exception
            // after both workers are waited on.
            fatalErrorEncountered = true;
            break;
          } else if (merger.getStatus().hasFailed()) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "Bailing due to merger error: " + merger.getStatus() + ":" + merger.getMessage());
            }
            fatalErrorEncountered = true;
            break;
          }

          // Get GServices int for number of items per batch requested from the server.
          final int numItemsPerBatch =
              Gservices.getInt(getContext().getContentResolver(),
                  "google_chrome_bookmarks_sync_num_items_per_batch",
                  DEFAULT_NUM_ITEMS_PER_BATCH);

          if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(
                TAG,
                "Requesting server updates from version "
                    + fromRemoteVersion
                    + " with batch size "
                    + numItemsPerBatch);
          }

          // Hit network for updates from the chrome server
          final UpdateResult updateResult = mSyncClient.getServerUpdates(authInfo,
              fromRemoteVersion, syncState.getClientGuid(),
              numItemsPerBatch, fromProgressMarkerToken, serverBday);
          if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, updateResult.toString());
          }

          // After a backend migration, purge the local bookmarks and sync state of the account.
          if (updateResult.getErrorCode() == Sync.ClientToServerResponse.ErrorType.MIGRATION_DONE) {
            // The bookmarks and the sync state of the account are deleted in one batch; a failure
            // of the batch is only logged.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            final String selection = ACCOUNT_NAME + "=? AND " + ACCOUNT_TYPE + "=?";
            final String[] selectionArgs =
                new String[] { authInfo.getAccountName(), authInfo.getAccountType() };
            ops.add(
                ContentProviderOperation.newDelete(BOOKMARKS_URI_FOR_WRITE)
                    .withSelection(selection, selectionArgs)
                    .build());
            ops.add(
                ContentProviderOperation.newDelete(SYNC_STATE_URI_FOR_WRITE)
                    .withSelection(selection, selectionArgs)
                    .build());
            try {
              provider.applyBatch(ops);
            } catch (OperationApplicationException e) {
              Log.e(TAG, "error cleaning up after getting a MIGRATION_DONE: " + e.getMessage());
            }
            // Throwing ends the pull with a soft I/O error; since the sync-state row was deleted,
            // the next sync starts like a first sync with a new client GUID.
            throw new IOException("We have purged the db for " + authInfo.getAccount() +
                " due to a backend migration");
          }
          // Throws for auth, birthday, throttling and activation error codes; any other code,
          // including success, continues.
          throwIfError(updateResult);

          // Set the max commit batch size if it was sent here by the server.
          final Sync.ClientCommand clientCommand = updateResult.getClientCommand();
          if (clientCommand != null) {
            // May change mMaxCommitBatchSize, which the commit handler created later in this same
            // sync picks up.
            handleCommandFromServer(clientCommand);
          }

          final Long changesRemaining = updateResult.getChangesRemaining();
          final List<Sync.SyncEntity> entries = updateResult.getEntries();

          // Keep requesting updates until the server reports no changes remaining.
          if (updateResult.getProgressMarkers() != null) {
            // Only the first marker of the list is examined; the request is for bookmarks only.
            final Sync.DataTypeProgressMarker toProgressMarker =
                updateResult.getProgressMarkers().get(0);
            if (toProgressMarker != null) {
              if (toProgressMarker.getDataTypeId() != BOOKMARK_DATA_TYPE_ID) {
                throw new ChromeProtocolException(
                    "Unexpected progress marker type: " + toProgressMarker.getDataTypeId());
              }
              // The token advances on each round but is stored only after both workers finish; if
              // the pull fails before that, the next sync repeats these pages.
              fromProgressMarkerToken = toProgressMarker.getToken().toByteArray();
              fromRemoteVersion = null; // else the next request sends the old version, not the token
            }

            // Store the server birthday, if we don't know it yet.
            if (syncState.getServerBday() == null) {
              final String storeBday = updateResult.getStoreBirthday();
              if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Updating the server bday to " + storeBday);
              }
              // The birthday is stored as soon as the first response with markers arrives, so it
              // is known on later syncs even if this one fails.
              syncState = ClientSyncState.newBuilder(syncState).setServerBday(storeBday).build();
              SyncStateContract.Helpers.set(
                  provider, SYNC_STATE_URI_FOR_WRITE, authInfo.getAccount(), syncState.toBytes());

            }

            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "Enqueueing " + (entries == null ? 0 : entries.size())
                  + " entries in the update queue.");
            }
            // Each entity is wrapped and handed to the reader; if the reader has already killed
            // the queue, put throws QueueClosedException, which ends the loop below.
            if (entries != null) {
              for (Sync.SyncEntity entity : entries) {
                final BookmarksQueueableSyncEntity.Builder builder =
                    BookmarksQueueableSyncEntity.newBuilder();
                builder.parse(entity);
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                  Log.v(TAG, "Read entity with remote id: " + entity.getIdString());
                }
                updateQueue.put(builder.build());
              }
            }
            // Zero remaining changes is the normal end of the pull; a nonzero count fetches the
            // next page from the new token.
            final boolean noChangesRemaining = (updateResult.getChangesRemaining() == 0);
            if (noChangesRemaining) {
              if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "No changes left on server.");
              }
              // Queues are closed in the finally clause.
              break;
            }

          // If we are working with versions instead of progress marker tokens, and have processed
          // all server side updates, exit the update loop.
          } else if ((changesRemaining != null)
              && (updateResult.getProgressMarkers() == null)
              && (changesRemaining == 0)) {
            // Version-only responses end the pull when the count reaches zero; a response with
            // neither markers nor a count matches no branch and the loop simply requests again,
            // counted against the retry cap.
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "No changes left on server.");
            }
            break;

           // Changes remaining without a progress marker is a server error.
           } else if ((changesRemaining != null)
               && (updateResult.getProgressMarkers() == null)
               && (changesRemaining != 0)) {
             // Changes remaining without any marker gives no position to continue from, so this is
             // treated as a hard protocol error.
             throw new ChromeProtocolException(
                "Server did not provide a version withits update, "
                  + "even though there appear to be changes remaining.");
          }
        } catch (ClosableBlockingQueue.QueueClosedException e) {
          if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Queue already closed.");
          }
          // A closed update queue means the reader has stopped; its status, checked after the wait
          // below, explains why.
          break;
        }
      } while (true);
    } finally {
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "Cleaning up update queue.");
      }

      // The queue must be closed in all cases to prevent a deadlock at the merge queue
      // either by the reader or by the merger.
      updateQueue.close();
    }

    // Wait for the reader and the merger to finish.  The reader kills the update queue and
    // closes the merge queue when it is done, so that the merger can finish too.
    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "Waiting on reader thread to finish update...");
    }
    // The merger can only finish after the reader closes the merge queue, so both waits return
    // once the reader is done and the merger has drained what was left.
    final ThreadStatusReporter readerReporter = reader.waitUntilDone();
    final ThreadStatusReporter mergerReporter = merger.waitUntilDone();

    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "Waiting on merger thread to finish merging...");
    }

    // The reader's failure is reported in preference to the merger's when both failed.
    throwIfError("Reader", readerReporter);
    throwIfError("Merger", mergerReporter);

    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "Updating progress marker to " + fromProgressMarkerToken);
    }

    // Now persist the new progress marker; this becomes the token we use for the next round of
    // updates from the server.
    final ClientSyncState newSyncState =
        ClientSyncState.newBuilder()
            .setProgressMarkerToken(fromProgressMarkerToken)
            .setClientGuid(syncState.getClientGuid())
            .setServerBday(syncState.getServerBday())
            .build();
    // Reached only when both workers succeeded, so the stored token covers exactly the entities
    // that were merged; it is the last token received, or the loaded one if no marker arrived.
    SyncStateContract.Helpers.set(
        provider, SYNC_STATE_URI_FOR_WRITE, authInfo.getAccount(), newSyncState.toBytes());

    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "Updates complete.");
    }

    // A pull stopped by the retry cap or by a worker failure skips commits, because local rows may
    // not yet reflect the server's state.
    if (fatalErrorEncountered) {
      throw new IOException("Skipping any commits.");
    }

    // ==========================================================================
    // 2) Post local bookmarks to the Chrome server.
    // ==========================================================================
    final CommitHandler commitHandler =
        new CommitHandler(provider, mSyncClient, syncResult, authInfo, mMaxCommitBatchSize, newSyncState);
    commitHandler.handle();
    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "Commits complete.");
    }
  }

  /*
   * The CommitHandler is handed cursors containing local bookmark changes and sends them off to
   * the chrome server.
   */
  private static class CommitHandler {
    // Bits describing the outcome of a commit response.
    private static final int BOOKMARK_COMMIT_CONFLICT = 1;
    private static final int BOOKMARK_COMMIT_RETRY = 2;
    private static final int BOOKMARK_COMMIT_CLIENT_ERROR = 4;
    private static final int BOOKMARK_COMMIT_OVER_QUOTA = 8;
    private static final int BOOKMARK_COMMIT_TRANSIENT_ERROR = 16;
    /**
     * Outcome bits OR-ed over one page: any set bit makes the page fail; client error and over
     * quota count as hard, all the others as soft.
     */
    private static final int BOOKMARK_OPERATION_APPLICATION_ERROR = 32;

    /**
     * Provider, client, result and auth are shared with the sync that created the handler; the
     * handler itself lives for one commit phase.
     */
    private final ContentProviderClient mProvider;
    private final ChromeSyncClient mClient;
    private final SyncResult mSyncResult;
    private final AuthInfo mAuthInfo;

    /**
     * Fixed for this handler; every page asks the parser for at most this many rows.
     */
    private int mMaxCommitBatchSize;

    /**
     * These four counters appear only in the verbose log line written after each page.
     */
    private int mTotalDirtyReadsCount;
    private int mSuccessCount;
    private int mSoftErrorCount;
    private int mConflictCount;

    /**
     * Sent with every commit so the server can check which client and which server instance the
     * commit is for.
     */
    private String mClientGuid;
    private String mServerBday;

    public CommitHandler(ContentProviderClient provider, ChromeSyncClient client,
        SyncResult syncResult, AuthInfo authInfo, int maxCommitBatchSize,
        ClientSyncState clientSyncState) {
      this.mProvider = provider;
      this.mClient = client;
      this.mSyncResult = syncResult;
      this.mAuthInfo = authInfo;
      this.mMaxCommitBatchSize = maxCommitBatchSize;

      // Store the client state variables in private fields.
      mClientGuid = clientSyncState.getClientGuid();
      mServerBday = clientSyncState.getServerBday();
    }

    /*
     * Sends the items of the current parser page to the server, and updates the data on
     * the phone after receiving a server response.
     * Returns the number of items that were sent up.
     */
    public int handleParserPage(CursorParser parser) throws
        ChromeHttpException, AuthenticationException, IOException, ChromeProtocolException,
        RemoteException {
      // The items, local ids and local versions of the parser are parallel lists filled by the
      // last parseNextNItems call.
      final List<SyncableItem> items = parser.getSyncableItems();
      if (items.isEmpty()) {
        // A page whose rows were all skipped also returns zero, which ends handle's page loop for
        // this cursor.
        return 0;
      } else {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          StringBuilder s = new StringBuilder("Sending " + items.size() + " commits to server:");
          int count = 0;
          for (SyncableItem item : items) {
            Sync.SyncEntity syncEntity = item.getSyncEntity();
            count++;
            PrettyPrinter.entityToString(syncEntity, "Item " + count, s);
          }
          Log.v(TAG, s.toString());
        }

        // Post the local commits.
        mTotalDirtyReadsCount += items.size();
        CommitResult commitResult = mClient.postLocalCommits(ChromeSyncClient.DataType.BOOKMARKS,
            items, false, mAuthInfo, mClientGuid, mServerBday);

        // Error codes are checked before the per-entry responses are read.
        throwIfError(commitResult);
        final List<Sync.CommitResponse.EntryResponse> responses = commitResult.getEntryResponses();
        if (responses == null) {
          throw new ChromeProtocolException(
              "Server returned a success code, but there are no response items.");
        }
        // Responses are matched to items by position, so an equal count is required before any
        // local row is changed.
        if (items.size() != responses.size()) {
          throw new ChromeProtocolException(
              "The number of commit response items returned by the server is "
                  + responses.size()
                  + ", whereas we sent up "
                  + items.size()
                  + " items.");
        }

        // Traverse the local bookmarks and update their data to reflect the data from the server.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Collects outcome bits for the whole page; the page is judged only after every response
        // has been processed.
        final Bitmask overallResponseType = new Bitmask();
        // The three iterators advance together with the response loop, so each response is applied
        // to the row it was built from.
        List<String> localIds = parser.getLocalIds();
        List<Long> localVersions = parser.getLocalVersions();
        Iterator<String> localIdIterator = localIds.iterator();
        Iterator<Long> localVersionIterator = localVersions.iterator();
        Iterator<SyncableItem> itemIterator = items.iterator();
        // Reused for every SUCCESS response and cleared before each use.
        ContentValues values = new ContentValues();
        for (Sync.CommitResponse.EntryResponse response : responses) {
          String localId = localIdIterator.next();
          long localVersion = localVersionIterator.next();
          SyncableItem item = itemIterator.next();
          switch (response.getResponseType()) {
            case SUCCESS:
              // Each successful response gets its own batch, so a failed assertion for one row
              // does not undo the writes for others.
              ops.clear();
              // Verify that the local version has not changed.
              ops.add(
                  ContentProviderOperation.newAssertQuery(BOOKMARKS_URI_FOR_WRITE)
                      .withSelection("_id=?", new String[] {localId})
                      .withValue("version", localVersion)
                      .build());

              // Update its fields.
              values.clear();
              // For an insert this gives the row its server id; a later commit of a child can then
              // resolve this row as its parent.
              if (response.hasIdString()) {
                values.put("sourceid", response.getIdString());
              }
              // The server's parent id is mapped back to a local row id; if no local row has that
              // sourceid, the parent column is left as it was.
              if (response.hasParentIdString()) {
                String remoteParentId = response.getParentIdString();
                Long localParentId =
                    IdHelper.getLocalIdFromRemoteId(
                        remoteParentId,
                        mAuthInfo.getAccountName(),
                        mAuthInfo.getAccountType(),
                        mProvider);
                if (localParentId != null) {
                  values.put("parent", localParentId);
                }
              }

              if (response.hasPositionInParent()) {
                values.put("position", response.getPositionInParent());
              }
              // Stores the server's version; a later modify of this row sends it as the item's
              // version.
              if (response.hasVersion()) {
                values.put("sync2", response.getVersion());
              }
              // Clearing dirty takes the row out of the next dirty query in handle.
              values.put("dirty", 0);

              // Depending on what we sent (insert, modify, delete), update the
              // appropriate fields.
              if (item.getType() == SyncableItem.INSERT_TYPE
                  || item.getType() == SyncableItem.MODIFY_TYPE) {
                // Expecting exactly one row makes the batch fail if the row vanished. Because the
                // assert query above compares the version read at parse time, an edit made after
                // the read also fails the batch, leaving the row dirty for the next round.
                ops.add(
                    ContentProviderOperation.newUpdate(BOOKMARKS_URI_FOR_WRITE)
                        .withExpectedCount(1)
                        .withValues(values)
                        .withSelection("_id=?", new String[] {localId})
                        .build());
              }
              else if (item.getType() == SyncableItem.DELETE_TYPE) {
                // After the server confirms a delete, the local row is removed for good, addressed
                // both by id URI and by selection.
                ops.add(
                    ContentProviderOperation.newDelete(
                            ContentUris.appendId(BOOKMARKS_URI_FOR_WRITE.buildUpon(),
                                Long.valueOf(localId)).build())
                        .withExpectedCount(1)
                        .withSelection("_id=?", new String[] {localId})
                        .build());
              }

              // Apply the operations for this response.
              try {
                // A failed batch is logged and marked with the application-error bit, which later
                // fails the page as a soft error.
                mProvider.applyBatch(ops);
              } catch (OperationApplicationException e) {
                Log.i(
                    TAG,
                    "Unable to apply commit response for bookmark "
                        + localId
                        + " due"
                        + " to an provider consistency error.");
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                  Log.v(TAG, "Details:", e);
                }
                overallResponseType.addBits(BOOKMARK_OPERATION_APPLICATION_ERROR);
              }

              updateCountersOnSuccess(item.getType());
              break;
            // The row stays dirty; no local change is made here.
            case CONFLICT:
              Log.i(TAG, "Unable to commit bookmark " + localId + " due to conflict.");
              overallResponseType.addBits(BOOKMARK_COMMIT_CONFLICT);
              mConflictCount++;
              break;
            // Retry and transient errors count as soft errors and leave the row dirty.
            case RETRY:
              Log.i(TAG, "Unable to commit bookmark " + localId + ", but client asked to retry.");
              overallResponseType.addBits(BOOKMARK_COMMIT_RETRY);
              mSoftErrorCount++;
              break;
            // Invalid message and over quota set hard bits, so the page ends in
            // ChromeProtocolException.
            case INVALID_MESSAGE:
              Log.i(TAG, "Unable to commit bookmark " + localId + " due to invalid message.");
              overallResponseType.addBits(BOOKMARK_COMMIT_CLIENT_ERROR);
              break;
            case OVER_QUOTA:
              Log.i(
                  TAG, "Unable to commit bookmark " + localId + " due to quota violation.");
              overallResponseType.addBits(BOOKMARK_COMMIT_OVER_QUOTA);
              break;
            case TRANSIENT_ERROR:
              Log.i(TAG, "Unable to commit bookmark " + localId + " due to a transient error.");
              overallResponseType.addBits(BOOKMARK_COMMIT_TRANSIENT_ERROR);
              mSoftErrorCount++;
              break;
          }
        }

        // Example: responses SUCCESS, CONFLICT, RETRY give mask 1|2=3, no hard bit, so
        // IOException; adding one OVER_QUOTA gives 11, which includes bit 8, so
        // ChromeProtocolException. Successful rows of the page are already written when either is
        // thrown.
        if (!overallResponseType.isSuccessful()) {
          if (overallResponseType.checkBits(BOOKMARK_COMMIT_CLIENT_ERROR | BOOKMARK_COMMIT_OVER_QUOTA)) {
            throw new ChromeProtocolException(
                "Unable to commit one or more records due to hard error.");
          } else {
            throw new IOException("Unable to commit one or more records due to soft error.");
          }
        }
        // Counts every item sent in the page, not only the successful ones.
        return items.size();
      }
    }

    /**
     * Helper function for handleParserPage.
     */
    private void updateCountersOnSuccess(int type) {
      // Maps the item type to the matching SyncResult counter.
      mSuccessCount++;
      if (type == SyncableItem.INSERT_TYPE) {
        mSyncResult.stats.numInserts++;
      } else if (type == SyncableItem.MODIFY_TYPE) {
        mSyncResult.stats.numUpdates++;
      } else if (type == SyncableItem.DELETE_TYPE) {
        mSyncResult.stats.numDeletes++;
      }
    }

    /**
     * Runs query rounds over dirty rows of the account. Each round pages through the cursor and
     * sends each page; successful rows lose their dirty flag, and any page with a failed response
     * throws, ending the phase. Example: a new folder F with new child C: round 1 sends F and
     * skips C because F has no sourceid yet; F's response stores F's sourceid; round 2 sends C;
     * round 3 sends nothing and the loop ends.
     */
    public void handle()
        throws RemoteException, IOException, AuthenticationException, ChromeHttpException,
        ChromeProtocolException {
      int commitQueryCount = 0;
      do {
        commitQueryCount++;
        // Counts items sent in this round only; zero ends the loop after the cursor is closed.
        int queryDirtyReadsCount = 0;
        // Hard stop at round 51; the round before has already set tooManyRetries if it still sent
        // items.
        if (commitQueryCount > NUM_RETRY_LOOPS) {
          break;
        }
        Cursor c = null;
        try {
          // The dirty flag alone selects rows, so deleted rows that are still dirty are included
          // and become delete items.
          c =
              mProvider.query(
                  BOOKMARKS_URI_FOR_READ,
                  PROJ_BOOKMARKS,
                  ACCOUNT_NAME + "=? AND "
                      + ACCOUNT_TYPE + "=? AND " + "dirty" + "!=0",
                  new String[] {mAuthInfo.getAccountName(), mAuthInfo.getAccountType()},
                  null /* sort */);
          // The sort order is not important, so leaving it null.

          if (c.moveToFirst()) {
            // The parser reads from the cursor's current row onward, so moveToFirst above also
            // places it on the first row.
            final CursorParser parser = new CursorParser(c);
            do {
              // Each call reads at most the batch size in rows, and skipped rows count against
              // that number.
              parser.parseNextNItems(mMaxCommitBatchSize);
              final int itemCount = handleParserPage(parser);
              if (itemCount == 0) {
                break;
              }
              queryDirtyReadsCount += itemCount;
              if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Commit query loop:" + commitQueryCount + "; "
                    + "Total dirty reads:" + mTotalDirtyReadsCount + "; "
                    + "Successes:" + mSuccessCount + "; "
                    + "Parser skips:" + mSyncResult.stats.numSkippedEntries + "; "
                    + "Conflicts:" + mConflictCount + "; "
                    + "Soft errors:" + mSoftErrorCount);
              }
            } while (true);
          } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "No local bookmarks changes found.");
            }
          }
        } finally {
          if (c != null) {
            c.close();
          }
        }

        // Commit loop cleanup:
        if (queryDirtyReadsCount == 0) {
          // A round that sent nothing means every dirty row left was skipped or there were none,
          // so another query would change nothing.
          break;
        } else if (commitQueryCount >= NUM_RETRY_LOOPS) {
          // Example: round 50 still sent items, so tooManyRetries is set and round 51 breaks at
          // the cap check.
          mSyncResult.tooManyRetries = true;
        }
      } while (true);
    }

    /**
     * Throws a relevant exception based on a commit result, if the commit result has an error code,
     * that indicates an error.
     */
    private void throwIfError(CommitResult commitResult)
        throws AuthenticationException, ChromeProtocolException, IOException {
      // Auth codes map to AuthenticationException, a birthday mismatch and a user that is not
      // activated to hard errors, throttling to a soft error; other codes return normally.
      switch (commitResult.getErrorCode()) {
        case AUTH_EXPIRED:
        case AUTH_INVALID:
        case ACCESS_DENIED:
          throw new AuthenticationException(
              "Commit request returned " + commitResult.getErrorCode() + ".");
        case NOT_MY_BIRTHDAY:
          throw new ChromeProtocolException(
              "Server reports a different identifier (birthday) "
                  + commitResult.getStoreBirthday()
                  + ", which does not match the client value.");
        case THROTTLED:
          throw new IOException("The service has rejected our request due to throttling.");
        case USER_NOT_ACTIVATED:
          throw new ChromeProtocolException("Commit request returned USER_NOT_ACTIVATED.");
      }
    }

    /*
     * Turns rows of a bookmark cursor into syncable items, page by page.
     */
    private class CursorParser {
      /*
       * Each sync entity is paired with the local bookmark id of the cursor it was derived from.
       */
      private final Cursor mCursor;
      /**
       * Parallel lists: index i of each refers to the same cursor row; all three are cleared at
       * the start of every page.
       */
      private final ArrayList<SyncableItem> items = new ArrayList<SyncableItem>();
      private final ArrayList<String> localIds = new ArrayList<String>();
      private final ArrayList<Long> localVersions = new ArrayList<Long>();

      public CursorParser(Cursor c) {
        this.mCursor = c;
      }

      /*
       * Returns the item for the current cursor row, or null if the row cannot be sent.
       */
      private SyncableItem parseAndValidate() throws RemoteException {
        // Returns null for three kinds of rows: those parse rejects, those that throw
        // NumberFormatException, and those that fail validation.
        SyncableItem.Builder<?> builder = null;
        SyncableItem item = null;
        try {
          builder = parse();
        } catch (NumberFormatException e) {
          Log.w(
              TAG,
              "Local bookmark "
                  + mCursor.getString(PROJ_LOCAL_ID)
                  + " could not be parsed.  Skipping.");
          if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Details:", e);
          }
          // Rows that fail to parse are counted as skipped and stay dirty, so the next query round
          // reads them again.
          mSyncResult.stats.numSkippedEntries++;
          return item;
        }

        // parse counts its own skips only for rows without a usable parent; root folders and
        // deleted rows with no server id return null uncounted.
        if (builder == null) {
          return item;
        }

        try {
          // Validation checks required fields before the item is built; a failure counts as
          // skipped and leaves the row dirty.
          builder.validate();
        } catch (IllegalStateException e) {
          Log.w(
              TAG,
              "Local bookmark "
                  + mCursor.getString(PROJ_LOCAL_ID)
                  + " is missing one or"
                  + " more required fields, and cannot be synced to "
                  + " the server.  Skipping.");
          if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Details:", e);
          }
          mSyncResult.stats.numSkippedEntries++;
          return item;
        }

        item = builder.build();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, item.toString());
        }
        return item;
      }

      /**
       * A null title is sent as an empty name.
       */
      private String emptyIfNull(String s) {
        return (s == null) ? "" : s;
      }

      /*
       * Transforms the current local bookmark cursor row into a builder for a syncable item,
       * or returns null if the row is skipped.
       */
      private SyncableItem.Builder<?> parse() throws RemoteException {
        SyncableItem.Builder<?> builder = null;
        // Every nullable numeric column is read via isNull first, so absent values become null
        // rather than 0.
        final boolean isFolder = mCursor.getInt(PROJ_IS_FOLDER) != 0;

        final String title = mCursor.getString(PROJ_TITLE);
        final String url = mCursor.getString(PROJ_URL);
        final byte[] favicon = mCursor.getBlob(PROJ_FAVICON);
        final String localId = mCursor.getString(PROJ_LOCAL_ID);
        final Long localParentId =
            mCursor.isNull(PROJ_LOCAL_PARENT_ID)
                ? null
                : mCursor.getLong(PROJ_LOCAL_PARENT_ID);
        final Long localInsertAfter =
            mCursor.isNull(PROJ_INSERT_AFTER) ? null : mCursor.getLong(PROJ_INSERT_AFTER);
        final Long localVersion =
            mCursor.isNull(PROJ_LOCAL_VERSION) ? null : mCursor.getLong(PROJ_LOCAL_VERSION);
        final boolean isDeleted = mCursor.getInt(PROJ_IS_DELETED) != 0;
        final String remoteId = mCursor.getString(PROJ_REMOTE_ID);
        final String remoteParentId = mCursor.getString(PROJ_REMOTE_PARENT_ID);
        final Long remoteVersion =
            mCursor.isNull(PROJ_REMOTE_VERSION) ? null : mCursor.getLong(PROJ_REMOTE_VERSION);
        final String serverUniqueTag = mCursor.getString(PROJ_SERVER_UNIQUE_TAG);
        final String clientUniqueTag = mCursor.getString(PROJ_CLIENT_UNIQUE_TAG);
        final Long dateCreated =
            mCursor.isNull(PROJ_DATE_CREATED) ? null : mCursor.getLong(PROJ_DATE_CREATED);
        final Long dateModified =
            mCursor.isNull(PROJ_DATE_MODIFIED) ? null : mCursor.getLong(PROJ_DATE_MODIFIED);

        // Records with a server-unique tag are root folders, which the client must not change.
        if (serverUniqueTag != null) {
          // A row carrying a server-unique tag is never sent, whatever its changes, and is not
          // counted as skipped.
          Log.e(
              TAG,
              "The client is trying to modify a root folder.  Ignoring, but this should not"
                  + " happen.");
          return builder;
        }

        // Client wants to delete something.
        if (isDeleted) {
          // Client says it has a local record that it wants to delete.  If it does not have an id,
          // then the server already doesn't know about it.  So skip.
          if (remoteId == null) {
            // A delete of a row the server never knew is dropped from the page, and the row stays
            // dirty and deleted.
            return builder;
          }

          // The folder flag picks the folder or leaf builder for each kind of change.
          final SyncableItem.DeleteBuilder deleteBuilder =
              isFolder ? Folder.newDeleteBuilder() : Leaf.newDeleteBuilder();

          if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Adding DELETE of id " + localId + " to changelist.");
          }
          // Missing created or modified times are filled with the current time; the delete carries
          // the server id and the stored server version with empty bookmark specifics.
          builder =
              deleteBuilder
                  .setCreationTime(
                      dateCreated == null ? System.currentTimeMillis() : dateCreated)
                  .setId(remoteId)
                  .setModifyTime(
                      dateModified == null ? System.currentTimeMillis() : dateModified)
                  .setName(emptyIfNull(title))
                  .setParentId(remoteParentId)
                  .setSpecifics(
                      Sync.EntitySpecifics.newBuilder()
                          .setExtension(
                              Bookmarks.bookmark,
                              Bookmarks.BookmarkSpecifics.getDefaultInstance())
                          .build())
                  .setVersion(remoteVersion);

        } else {
          // The record is modified.  This could be an insert or an update.

          // This is the remote id of the predecessor; the root maps to an empty id.
          String remoteInsertAfter = null;
          // The predecessor is translated to a server id: the root gives an empty id, otherwise
          // the predecessor's sourceid.
          if (localInsertAfter != null) {
            if (localInsertAfter == ROOT_ID) {
              remoteInsertAfter = "";
            } else {
              remoteInsertAfter = IdHelper.getRemoteIdFromLocalId(localInsertAfter, mProvider);
            }

            // Example: rows 7 and 8 are new and row 8 is inserted after row 7 in the same page;
            // row 7 has no sourceid, but "7" is in localIds, so "7" is sent as the predecessor id.
            // If row 7 was in an earlier page or not sent, the predecessor stays null.
            if (remoteInsertAfter == null) {
              // The predecessor has no remote id yet.  If it is part of this changelist,
              // it can be referenced by its local id.
              if (localIds.contains(Long.toString(localInsertAfter))) {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                  Log.v(
                      TAG,
                      "Client wants to INSERT or MODIFY child with local id "
                          + localId
                          + ", but it is being inserted after a record "
                          + localInsertAfter
                          + " with no remote id.  However, the preceding record is in the"
                          + " changelist, so it's fine.");
                }
                remoteInsertAfter = Long.toString(localInsertAfter);
              } else {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                  Log.v(
                      TAG,
                      "Client wants to INSERT or MODIFY child with local id "
                          + localId
                          + ", but it is being inserted after a record "
                          + localInsertAfter
                          + " that has no remote id.  Setting"
                          + " insert-after to null, which may change ordering.");
                }
              }
            }
          }

          // A row without a parent cannot be placed on the server, so it is skipped and counted.
          if (localParentId == null) {
            Log.e(TAG, "Trying to insert or modify a record without a parent.  Skipping.");
            mSyncResult.stats.numSkippedEntries++;
            return builder;
          }
          // The parent must already have a server id; a child of a folder created in this same
          // phase is skipped until a later query round, after the folder's commit has stored its
          // sourceid.
          final String remoteParentIdFromLocalId =
              IdHelper.getRemoteIdFromLocalId(localParentId, mProvider);
          if (remoteParentIdFromLocalId == null) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(
                  TAG,
                  "Client wants to INSERT or MODIFY child with local id "
                      + localId
                      + ", but its parent "
                      + localParentId
                      + " has no remote id.  Skipping.");
            }
            mSyncResult.stats.numSkippedEntries++;
            return builder;
          }

          // Enqueue this record for uploading.
          if (remoteId == null) {
            // This is an insert.
            final SyncableItem.InsertBuilder insertBuilder =
                isFolder ? Folder.newInsertBuilder() : Leaf.newInsertBuilder();
            // Inserts and modifies carry the client-unique tag when present; the reader can later
            // match the server's copy by it.
            if (clientUniqueTag != null) {
              insertBuilder.setClientDefinedUniqueTag(clientUniqueTag);
            }
            if (remoteInsertAfter != null) {
              insertBuilder.setInsertAfterItemId(remoteInsertAfter);
            }
            final Bookmarks.BookmarkSpecifics.Builder specifics =
                Bookmarks.BookmarkSpecifics.newBuilder();
            // Favicon bytes are copied into the specifics; a null favicon or URL leaves that field
            // unset.
            if (favicon != null) {
              specifics.setFavicon(ByteString.copyFrom(favicon));
            }
            if (url != null) {
              specifics.setUrl(url);
            }

            // The insert carries the local row id instead of a server id; the reader's fallback
            // lookup by local id compares against the local id in entities whose client GUID
            // equals ours.
            insertBuilder
                .setCreationTime(
                    dateCreated == null ? System.currentTimeMillis() : dateCreated)
                .setLocalId(localId)
                .setModifyTime(
                    dateModified == null ? System.currentTimeMillis() : dateModified)
                .setName(emptyIfNull(title))
                .setNonUniqueName(emptyIfNull(title))
                .setParentId(remoteParentIdFromLocalId)
                .setSpecifics(
                    Sync.EntitySpecifics.newBuilder()
                        .setExtension(Bookmarks.bookmark, specifics.build())
                        .build());
            // The insert-after and parent ids were resolved above, so only the builder remains to
            // be returned.
            builder = insertBuilder;

            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "Adding INSERT of id " + localId + " to changelist.");
            }

          } else {
            // This is an update.

            final SyncableItem.ModifyBuilder modifyBuilder =
                isFolder ? Folder.newModifyBuilder() : Leaf.newModifyBuilder();

            // A modify differs from an insert only in carrying the server id and the stored server
            // version.
            if (clientUniqueTag != null) {
              modifyBuilder.setClientDefinedUniqueTag(clientUniqueTag);
            }
            if (remoteInsertAfter != null) {
              modifyBuilder.setInsertAfterItemId(remoteInsertAfter);
            }
            final Bookmarks.BookmarkSpecifics.Builder specifics =
                Bookmarks.BookmarkSpecifics.newBuilder();
            if (favicon != null) {
              specifics.setFavicon(ByteString.copyFrom(favicon));
            }
            if (url != null) {
              specifics.setUrl(url);
            }

            // The server version sent is the sync2 value written by the last successful commit
            // response or server update of this row.
            modifyBuilder
                .setCreationTime(
                    dateCreated == null ? System.currentTimeMillis() : dateCreated)
                .setId(remoteId) // Modify builder only.
                .setModifyTime(
                    dateModified == null ? System.currentTimeMillis() : dateModified)
                .setName(emptyIfNull(title))
                .setNonUniqueName(emptyIfNull(title))
                .setParentId(remoteParentIdFromLocalId)
                .setSpecifics(
                    Sync.EntitySpecifics.newBuilder()
                        .setExtension(Bookmarks.bookmark, specifics.build())
                        .build())
                .setVersion(remoteVersion); // Modify builder only.
            builder = modifyBuilder;

            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "Adding MODIFY of id " + localId + " to changelist.");
            }
          }
        }
        // Null here means a deleted row was dropped or a row was skipped; non-null builders still
        // go through validate.
        return builder;
      }

      /**
       * Reads up to n rows starting at the cursor's current row and leaves the cursor at the first
       * unread row. Example: n=5 with rows 2 and 4 skipped yields three items and moves past five
       * rows; the next call continues with the sixth.
       */
      public void parseNextNItems(int n) throws RemoteException {
        items.clear();
        localIds.clear();
        localVersions.clear();
        int count = 0;
        do {
          if (mCursor.isAfterLast()) {
            break;
          } else if (++count > n) {
            break;
          } else {
            final SyncableItem item = parseAndValidate();
            if (item != null) {
              items.add(item);
              localIds.add(mCursor.getString(PROJ_LOCAL_ID));
              // The version read here is what the SUCCESS branch asserts is still current before
              // it writes the server's answer.
              localVersions.add(mCursor.getLong(PROJ_LOCAL_VERSION));
            }
            mCursor.moveToNext();
          }
        } while (true);
      }

      /**
       * These getters return the live lists, which the next parseNextNItems call clears and
       * refills.
       */
      public List<SyncableItem> getSyncableItems() {
        return items;
      }

      public List<String> getLocalIds() {
        return localIds;
      }

      public List<Long> getLocalVersions() {
        return localVersions;
      }
    }

    /**
     * Collects outcome bits of one page; zero means every response was a success.
     */
    private static class Bitmask {
      private int mBitmask = 0;

      public void addBits(int bit) {
        mBitmask |= bit;
      }

      public boolean isSuccessful() {
        return mBitmask == 0;
      }

      /**
       * True when any of the given bits is set, not all of them.
       */
      private boolean checkBits(int bits) {
        return (mBitmask & bits) != 0;
      }
    }
  }

  /**
   * Same mapping as the commit variant; MIGRATION_DONE is handled by the caller before this is
   * reached.
   */
  private void throwIfError(UpdateResult updateResult)
    throws AuthenticationException, ChromeProtocolException, IOException {
    switch (updateResult.getErrorCode()) {
      case AUTH_EXPIRED:
      case AUTH_INVALID:
      case ACCESS_DENIED:
        throw new AuthenticationException(
            "Update request returned " + updateResult.getErrorCode() + ".");
      case NOT_MY_BIRTHDAY:
        throw new ChromeProtocolException(
            "Server reports a different identifier (birthday) "
                + updateResult.getStoreBirthday()
                + ", which does not match the client value.");
      case THROTTLED:
        throw new IOException("The service has rejected our request due to throttling.");
      case USER_NOT_ACTIVATED:
        throw new ChromeProtocolException("Update request returned USER_NOT_ACTIVATED.");
    }
  }

  /**
   * Throws a relevant exception if the reporter's status indicates an error.
   */
  private void throwIfError(String messagePrefix, ThreadStatusReporter reporter)
      throws ChromeProtocolException, IOException, AuthenticationException {
    // Only statuses other than OK and PENDING are turned into exceptions.
    if (reporter.getStatus().hasSucceededOrPending()) {
      return;
    }
    // Parse, database and protocol-hosed errors become hard ChromeProtocolExceptions; network and
    // recoverable protocol errors become IOExceptions; auth becomes AuthenticationException.
    // ERROR_PROTOCOL_INCREMENTAL_SYNC_UNAVAILABLE reaches the default and throws nothing.
    switch (reporter.getStatus()) {
      case ERROR_PARSE:
        throw new ChromeProtocolException(
            messagePrefix + ": Parse (hard) error: " + reporter.getMessage());
      case ERROR_DB:
        throw new ChromeProtocolException(
            messagePrefix + ": Db (hard) error: " + reporter.getMessage());
      case ERROR_PROTOCOL_HOSED:
        throw new ChromeProtocolException(
            messagePrefix + ": Protocol (hard) error: " + reporter.getMessage());
      case ERROR_NETWORK:
        throw new IOException(
            messagePrefix + ": Network (soft) error: " + reporter.getMessage());
      case ERROR_PROTOCOL_RECOVERABLE:
        throw new IOException(
            messagePrefix + ": Protocol (soft) error: " + reporter.getMessage());
      case ERROR_AUTH:
        throw new AuthenticationException(
            messagePrefix + ": Auth (soft) error: " + reporter.getMessage());
      default:
        break;
    }
  }

  /*
   * Queues between the update loop, the reader and the merger.
   */
  private static class UpdateQueue extends ClosableBlockingQueue<BookmarksQueueableSyncEntity> {
    /**
     * Carries server entities from the update loop to the reader; its capacity is the queue size
     * read from Gservices.
     */
    public UpdateQueue(int size) {
      super(size);
    }
  }

  /**
   * first is the server entity and second is the matching local entity, which is an empty entity
   * when no local row matched.
   */
  private static class MergeQueueEntry
      extends Pair<BookmarksQueueableSyncEntity, BookmarksQueueableSyncEntity> {
    MergeQueueEntry(BookmarksQueueableSyncEntity e1, BookmarksQueueableSyncEntity e2) {
      super(e1, e2);
    }
  }

  /**
   * Carries matched pairs from the reader to the merger; the reader creates it and closes it when
   * done.
   */
  private static class MergeQueue extends ClosableBlockingQueue<MergeQueueEntry> {
    public MergeQueue(int size) {
      super(size);
    }
  }

  /*
   *  Exceptions that may be thrown during syncing.
   */
  public static class ChromeProtocolException extends Exception {
    /**
     * Signals a hard failure: bad server data, unexpected responses, or errors that retrying will
     * not fix.
     */
    private static final long serialVersionUID = 1L;

    public ChromeProtocolException(String message, Throwable cause) {
      super(message, cause);
    }

    public ChromeProtocolException(String message) {
      super(message);
    }
  }

  /**
   * Runnable that reports its final status through a ThreadStatusReporter.
   */
  private static abstract class ReportingRunnable implements Runnable {
    /**
     * One reporter per runnable, and it counts down once, so each instance gives a meaningful
     * status for a single run only.
     */
    protected final ThreadStatusReporter mStatusReporter = new ThreadStatusReporter();

    /**
     * Blocks until the runnable has reported its status.
     */
    public ThreadStatusReporter waitUntilDone() throws InterruptedException {
      // Blocks until run has reported, normally or after a failure, since report is called in a
      // finally block.
      mStatusReporter.await();
      return mStatusReporter;
    }

    /**
     * Non-blocking; the update loop polls this between requests and stops pulling once it shows a
     * failure.
     */
    public ThreadStatusReporter.Status getStatus() {
      return mStatusReporter.getStatus();
    }

    public String getMessage() {
      return mStatusReporter.getMessage();
    }
  }

  /**
   * Takes server entities from the update queue, looks up the matching local records and puts
   * both on the merge queue for the merger, which updates the database.
   */
  private static class Reader extends ReportingRunnable {
    private final ContentProviderClient mProvider;
    private final MergeQueue mMergeQueue;
    private final UpdateQueue mUpdateQueue;
    private final String mClientGuid;
    private final Account mAccount;

    /**
     * Four ways to find the local row for a server entity, all limited to this account:
     * server-unique tag, client-unique tag, server id, and local row id.
     */
    private static final String SELECTION_BY_SERVER_UNIQUE_TAG =
        ACCOUNT_NAME + "=?" + " AND " + ACCOUNT_TYPE + "=?" + " AND " + "sync3"
            + "=?";
    private static final String SELECTION_BY_CLIENT_UNIQUE_TAG =
        ACCOUNT_NAME + "=?" + " AND " + ACCOUNT_TYPE + "=?" + " AND " + "sync4" + "=?";
    private static final String SELECTION_BY_REMOTE_ID =
        ACCOUNT_NAME + "=?" + " AND " + ACCOUNT_TYPE + "=?" + " AND " + "sourceid" + "=?";
    private static final String SELECTION_BY_LOCAL_ID =
        ACCOUNT_NAME + "=?" + " AND " + ACCOUNT_TYPE + "=?" + " AND " + "_id" + "=?";

    /**
     * The merge queue gets the same capacity as the update queue.
     */
    public Reader(
        UpdateQueue updateQueue,
        String clientGuid,
        Account account,
        ContentProviderClient provider,
        int queueSize) {
      this.mProvider = provider;
      this.mMergeQueue = new MergeQueue(queueSize);
      this.mUpdateQueue = updateQueue;
      this.mClientGuid = clientGuid;
      this.mAccount = account;
    }

    public final MergeQueue getMergeQueue() {
      return mMergeQueue;
    }

    /**
     * Pairs each server entity with its matching local record, if any, and enqueues the pair
     * for merging.
     */
    @Override
    public void run() {
      // Stays PENDING until the first entity is enqueued or the queue ends; an interrupted or
      // failed run overwrites it with an error status.
      ThreadStatusReporter.Status status = ThreadStatusReporter.Status.PENDING;
      String exitMsg = null;

      try {
        // Server ids seen so far in this run, used to detect a changelist that names the same
        // entity twice.
        HashSet<String> remoteIds = new HashSet<String>();
        int count = 0;
        do {
          // Wait for a server entity.
          final BookmarksQueueableSyncEntity serverEntity = mUpdateQueue.take();
          if (serverEntity == null) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "Update queue empty.  Exiting.");
            }
            status = ThreadStatusReporter.Status.OK;
            break;
          } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "Read item " + ++count + " from the update queue.");
            }
          }

          // If the update queue contains multiple entries with the same remote id, we can make no
          // sense of the input, hence the rest of the changelist is discarded.
          final String remoteId = serverEntity.mRemoteId;
          // Example: entities A, B, A: the second A stops the reader with a recoverable protocol
          // error after two items, the update loop stops on its next check, and the error becomes
          // an IOException after the wait.
          if (remoteIds.contains(remoteId)) {
            status = ThreadStatusReporter.Status.ERROR_PROTOCOL_RECOVERABLE;
            exitMsg =
                "Truncating server changelist after "
                    + remoteIds.size()
                    + " items,"
                    + " as the changelist contains more than one entry with a"
                    + " given remote id: "
                    + remoteId;
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, exitMsg);
            }
            break;
          }
          remoteIds.add(remoteId);

          final String accountName = mAccount.name;
          final String accountType = mAccount.type;

          // Figure out what kind of entry this is, and pick a suitable database query to find a
          // matching client entry.
          final ServerEntryType serverEntryType = figureOutEntryType(serverEntity);
          BookmarksQueueableSyncEntity clientEntity = null;
          switch(serverEntryType) {
            case MATCH_BY_SERVER_UNIQUE_TAG:
              final String serverUniqueTag = serverEntity.mServerUniqueTag;
              if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Seeking a client match for server-unique tag " + serverUniqueTag);
              }
              clientEntity =
                  findClientEntry(
                      SELECTION_BY_SERVER_UNIQUE_TAG,
                      new String[] { accountName, accountType, serverUniqueTag },
                      remoteId);
              break;
            case MATCH_BY_CLIENT_UNIQUE_TAG:
              final String clientUniqueTag = serverEntity.mClientUniqueTag;
              if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Seeking a client match for client-unique tag " + clientUniqueTag);
              }
              clientEntity =
                  findClientEntry(
                      SELECTION_BY_CLIENT_UNIQUE_TAG,
                      new String[] { accountName, accountType, clientUniqueTag },
                      remoteId);
              break;
            case MATCH_BY_IDS:
              // Safe to convert here because MATCH_BY_IDS is only chosen when the entity's local
              // id is non-null.
              final String localId = serverEntity.mLocalId.toString();
              if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Seeking a client match for remote id tag " + remoteId);
              }
              clientEntity =
                  findClientEntry(
                      SELECTION_BY_REMOTE_ID,
                      new String[] { accountName, accountType, remoteId },
                      remoteId);

              // Fall back to the local id if the entry was created by this client.
              if (clientEntity.mIsEmpty && mClientGuid.equals(serverEntity.mClientGuid)) {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                  Log.v(
                      TAG,
                      "Seeking a client match for local id "
                          + serverEntity.mLocalId
                          + " with client GUID "
                          + serverEntity.mClientGuid);
                }
                clientEntity =
                    findClientEntry(
                        SELECTION_BY_LOCAL_ID,
                        new String[] { accountName, accountType, localId },
                        remoteId);
              }
              break;
            // Invalid entries are logged and skipped without reaching the merger and without
            // changing the status.
            default:
              Log.e(TAG, "Server entry " + remoteId + " is invalid.  Skipping.");
              if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, serverEntity.toString());
              }
              // Ignore invalid entries.
              continue;
          }

          // Enqueue to the merge task.
          mMergeQueue.put(new MergeQueueEntry(serverEntity, clientEntity));
          // Set after each put, so a reader that enqueued anything before a later error still
          // carries that error's status, since the catch overwrites it.
          status = ThreadStatusReporter.Status.OK;
        } while (true);
      } catch (RemoteException e) {
        // Provider failures while looking up local rows are hard database errors.
        status = ThreadStatusReporter.Status.ERROR_DB;
        exitMsg = "Reader thread encountered a remote db error.  Bailing.";
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, exitMsg, e);
        }
      } catch (ProviderException e) {
        status = ThreadStatusReporter.Status.ERROR_DB;
        exitMsg = "Reader thread encountered a db error.  Bailing.";
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, exitMsg, e);
        }
      } catch (ClosableBlockingQueue.QueueClosedException e) {
        // A closed merge queue means the merger has stopped; the reader ends with a soft error.
        status = ThreadStatusReporter.Status.ERROR_PROTOCOL_RECOVERABLE;
        exitMsg = "Reader thread encountered a closed queue.  Bailing.";
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, exitMsg, e);
        }
      } catch (InterruptedException e) {
        status = ThreadStatusReporter.Status.ERROR_PROTOCOL_RECOVERABLE;
        exitMsg = "Reader thread interrupted.  Bailing.";
        Thread.currentThread().interrupt();
      } catch (RuntimeException e) {
        // Any unexpected runtime failure is treated as a hard protocol error.
        status = ThreadStatusReporter.Status.ERROR_PROTOCOL_HOSED;
        exitMsg = "Reader thread threw an unknown error.  Bailing. " + e.getLocalizedMessage();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, exitMsg, e);
        }
      } finally {
        // Killing the update queue makes any further put by the update loop throw; closing the
        // merge queue lets the merger drain what is queued and then end. Both happen before
        // report, so waiters see the queues in their final state.
        mUpdateQueue.kill();
        mMergeQueue.close();

        // Tell the waiters about it.
        mStatusReporter.report(status, exitMsg);
      }
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "Reader thread exiting: " + status + ": " + exitMsg);
      }
    }

    /**
     * The order of the checks in figureOutEntryType decides the type when an entity has more than
     * one kind of key.
     */
    private static enum ServerEntryType {
      MATCH_BY_SERVER_UNIQUE_TAG,
      MATCH_BY_CLIENT_UNIQUE_TAG,
      MATCH_BY_IDS,
      INVALID
    }

    /**
     * Figures out how to search for the local client record that matches this server record.
     */
    private ServerEntryType figureOutEntryType(BookmarksQueueableSyncEntity serverEntity) {
      // Example: an entity with both a server-unique and a client-unique tag is matched by the
      // server tag only.
      if (serverEntity.mServerUniqueTag != null) {
        return ServerEntryType.MATCH_BY_SERVER_UNIQUE_TAG;
      } else if (serverEntity.mClientUniqueTag != null) {
        return ServerEntryType.MATCH_BY_CLIENT_UNIQUE_TAG;
      } else if ((serverEntity.mRemoteId != null)
          && (serverEntity.mClientGuid != null)
          && serverEntity.mLocalId != null) {
        return ServerEntryType.MATCH_BY_IDS;
      } else {
        return ServerEntryType.INVALID;
      }
    }

    /**
     * Finds the bookmark entry matching the selection, or an empty entity if there is none.
     */
    private BookmarksQueueableSyncEntity findClientEntry(
        String selection, String[] selectionArgs, String remoteId)
        throws ProviderException, RemoteException {
      // Deleted rows are included, so a server entity can match a local row that is flagged
      // deleted.
      Cursor c = null;
      try {
        c =
            mProvider.query(
                BrowserContract.Bookmarks.CONTENT_URI
                    .buildUpon()
                    .appendQueryParameter("show_deleted", "true")
                    .build(),
                PROJ_BOOKMARKS,
                selection,
                selectionArgs,
                null);
        final BookmarksQueueableSyncEntity.Builder builder =
            BookmarksQueueableSyncEntity.newBuilder();
        // No match gives an entity from a cleared builder, which the merger handles as a missing
        // client record.
        if (!c.moveToFirst()) {
          return builder.clear().build();
        }
        // With several matches only the first row is used; the others receive no change from this
        // entity.
        if (c.getCount() > 1) {
          Log.i(TAG,
              "Reader has detected more than one client record that matches a "
              + "server record with id "
              + remoteId
              + ". All but one record will be ignored.");
        }
        return builder.parse(c).build();
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }
  }

  /**
   * Takes merge queue entries, and applies the resulting modifications to the bookmark table.
   */
  private static class Merger extends ReportingRunnable {
    /**
     * The provider, account and stats are shared with the sync that created the merger; stats are
     * updated from this thread.
     */
    private final ContentProviderClient mProvider;
    private final MergeQueue mMergeQueue;
    private final ClientSyncState mInitialSyncState;
    private final Account mAccount;
    private final SyncStats mStats;

    public Merger(
        MergeQueue mergeQueue,
        ClientSyncState initialSyncState,
        Account account,
        SyncStats stats,
        ContentProviderClient provider) {
      this.mProvider = provider;
      this.mMergeQueue = mergeQueue;
      this.mInitialSyncState = initialSyncState;
      this.mAccount = account;
      this.mStats = stats;
    }

    /**
     * A new generator is created for each block, so the operation indices and remote-id map apply
     * only within one applyBatch call.
     */
    private static class OpGenerator {
      /*
       *  The server and client copies of the bookmarks are merged and stored as content
       * provider operations in this list.
       */
      private ArrayList<ContentProviderOperation> mOps = new ArrayList<ContentProviderOperation>();

      /*
       * The mapping between the server id and its index in the ArrayList of bulk operations. It is
       * used to identify the back reference from the orphans' insert content ops.
       */
      private final HashMap<String, Integer> mRemoteIdToOpIndexMap =
          new HashMap<String, Integer>();
      /**
       * Used only for parent lookups; the operations themselves are applied by Merger.run.
       */
      private final ContentProviderClient mClient;
      private final Account mAccount;
      private final SyncStats mStats;

      public OpGenerator(ContentProviderClient client, Account account, SyncStats stats) {
        this.mClient = client;
        this.mAccount = account;
        this.mStats = stats;
      }

      /**
       * Sets the parent of the record.  If the parent is inserted in this batch, a back reference
       * to its insert is used.  Otherwise the parent's local id is looked up in the database; if
       * it cannot be found, the parent is left unset.
       */
      private void deorphanizeMe(
          ContentProviderOperation.Builder builder, BookmarksQueueableSyncEntity serverEntity,
          ContentValues values) throws RemoteException {
        // Example: a block inserts folder F at op index 0 and then child C; C's parent id is F's
        // server id, found in the map, so C's insert gets a back reference to op 0 and receives
        // F's new row id.
        final String remoteParentId = serverEntity.mRemoteParentId;
        if (mRemoteIdToOpIndexMap.containsKey(remoteParentId)) {
          final int opIndexOfParent = mRemoteIdToOpIndexMap.get(remoteParentId);
          builder.withValueBackReference("parent", opIndexOfParent);
        } else {
          // A parent not inserted in this block is looked up by sourceid; if none is found, the
          // parent column stays as set in the entity's values.
          final Long localParentIdByRead =
              IdHelper.getLocalIdFromRemoteId(
                  remoteParentId, mAccount.name, mAccount.type, mClient);
          if (localParentIdByRead != null)
            values.put("parent", localParentIdByRead);
        }
      }

      /**
       * Processes our orphans on the insert of a new record (by remoteId myRemoteId).  These
       * orphans get a back reference to this newly inserted record.
       */
      private void fixMyOrphansOnInsert(String myRemoteId) {
        // Called right after the insert is added, so size minus one is the index of that insert;
        // the back reference gives the matched rows the new row's id as parent.
        int backRefIndex = mOps.size() - 1;
        ContentProviderOperation.Builder builder =
            ContentProviderOperation.newUpdate(BOOKMARKS_URI_FOR_WRITE)
                .withValueBackReference("parent", backRefIndex)
                .withSelection(
                    ACCOUNT_NAME + "=? AND " + ACCOUNT_TYPE + "=? AND " + "sync1" + "=?",
                    new String[] {mAccount.name, mAccount.type, myRemoteId});
        mOps.add(builder.build());
      }

      /**
       * Processes our orphans on an UPDATE or a DELETE of a record (by remoteId myRemoteId)
       * and localId myLocalId.
       * These orphans get the real parent id myLocalId, not a back reference.
       */
      private void fixMyOrphansOnModifyOrDelete(String myRemoteId, long myLocalId) {
        // The record already has a local id, so matched rows get it directly as their parent.
        final ContentProviderOperation.Builder builder =
            ContentProviderOperation.newUpdate(BOOKMARKS_URI_FOR_WRITE)
                .withValue("parent", myLocalId)
                .withSelection(
                    ACCOUNT_NAME + "=? AND " + ACCOUNT_TYPE + "=? AND " + "sync1" + "=?",
                    new String[] {mAccount.name, mAccount.type, myRemoteId});
        mOps.add(builder.build());
      }

      /**
       * Add an insert operation for this server entity.
       */
      private void addInsert(BookmarksQueueableSyncEntity serverEntity) throws RemoteException {
        // Copies the entity's values and adds the account and a clear dirty flag, so a merged row
        // is not sent back as a local change.
        final ContentValues values = new ContentValues(serverEntity.asContentValues());
        values.put(ACCOUNT_NAME, mAccount.name);
        values.put(ACCOUNT_TYPE, mAccount.type);
        values.put("dirty", 0);

        final ContentProviderOperation.Builder builder =
            ContentProviderOperation.newInsert(BOOKMARKS_URI_FOR_WRITE);

        // Resolve this record's parent before recording its own insert.
        deorphanizeMe(builder, serverEntity, values);
        // Values are attached after deorphanizeMe, since it may add the parent to them.
        builder.withValues(values);
        mOps.add(builder.build());

        final String remoteId = serverEntity.mRemoteId;
        // Records this insert's index so children later in the same block can refer back to it.
        mRemoteIdToOpIndexMap.put(remoteId, mOps.size() - 1);

        // Now deal with the back reference for this one.
        fixMyOrphansOnInsert(remoteId);
      }

      private void addModify(BookmarksQueueableSyncEntity serverEntity,
          BookmarksQueueableSyncEntity clientEntity) throws RemoteException {
        // insert_after is cleared on every modify applied from the server.
        final ContentValues values = new ContentValues(serverEntity.asContentValues());
        values.put(ACCOUNT_NAME, mAccount.name);
        values.put(ACCOUNT_TYPE, mAccount.type);
        values.put("dirty", 0);
        values.putNull("insert_after");

        // The local row is taken from the client match, the server id from the server entity.
        final long localId = clientEntity.mLocalId;
        final String remoteId = serverEntity.mRemoteId;

        // The update must touch exactly one row or the whole block's batch fails.
        final ContentProviderOperation.Builder builder =
            ContentProviderOperation.newUpdate(BOOKMARKS_URI_FOR_WRITE)
                .withExpectedCount(1)
                .withSelection("_id" + "=?", new String[] {Long.toString(localId)});

        // As for an insert, the parent is resolved before the values are attached.
        deorphanizeMe(builder, serverEntity, values);
        builder.withValues(values);
        mOps.add(builder.build());

        // Take care of the orphans.
        fixMyOrphansOnModifyOrDelete(remoteId, localId);
      }

      private void addDelete(BookmarksQueueableSyncEntity serverEntity,
          BookmarksQueueableSyncEntity clientEntity) {
        // The orphan fix is added before the delete, so rows that named this record as parent get
        // its local id before it is removed.
        final String remoteId = serverEntity.mRemoteId;
        final long localId = clientEntity.mLocalId;
        // Take care of the orphans.
        fixMyOrphansOnModifyOrDelete(remoteId, localId);

        // Deleting by id URI with an expected count of one fails the block if the row is already
        // gone.
        final Uri deleteUri =
            ContentUris.appendId(BOOKMARKS_URI_FOR_WRITE.buildUpon(), localId).build();
        final ContentProviderOperation.Builder builder =
            ContentProviderOperation.newDelete(deleteUri).withExpectedCount(1);
        mOps.add(builder.build());
      }

      /**
       * Four cases: no local row and deleted on the server is ignored; no local row otherwise is
       * an insert; a local row is deleted or modified as the server entity says. Every case adds
       * one to numEntries.
       */
      public void add(BookmarksQueueableSyncEntity serverEntity,
          BookmarksQueueableSyncEntity clientEntity) throws ChromeProtocolException, RemoteException {
        if (clientEntity.mIsEmpty) {
          // The case for a missing client record.
          if (serverEntity.mIsDeleted) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(
                  TAG,
                  "Server is trying to delete remote id "
                      + serverEntity.mRemoteId
                      + ", but it's already gone.  Ignoring.");
            }
            mStats.numEntries += 1;
            return;
          } else {
            // In this case, we have a server record, but no client bookmark to be found.
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "This is an INSERT.");
            }
            mStats.numEntries += 1;
            addInsert(serverEntity);
          }
        } else {
          // A dirty local row only causes a log entry; the server copy is still written and its
          // dirty flag cleared, so the local edit is lost.
          if (clientEntity.mIsDirty) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "Conflict detected with remote id " + serverEntity.mRemoteId +
                  ". Server copy will win.");
            }
          }

          if (serverEntity.mIsDeleted) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "This is a DELETE.");
            }
            mStats.numEntries += 1;
            addDelete(serverEntity, clientEntity);
          } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "This is a MODIFY.");
            }
            mStats.numEntries += 1;
            addModify(serverEntity, clientEntity);
          }
        }
      }

      /**
       * Returns the live list; Merger.run applies it once per block.
       */
      public ArrayList<ContentProviderOperation> generate() {
        return mOps;
      }
    }

    @Override
    public void run() {
      // Stays PENDING only until the loop ends; a normal end sets OK and any failure sets an error
      // status.
      ThreadStatusReporter.Status status = ThreadStatusReporter.Status.PENDING;
      String exitMsg = null;

      try {
        do {
          OpGenerator opGenerator = new OpGenerator(mProvider, mAccount, mStats);
          // Takes up to ten entries; null or an empty list ends the merger normally.
          final List<MergeQueueEntry> block = mMergeQueue.take(MERGE_BATCH_SIZE);
          if (block == null || block.size() == 0) {
            break;
          }

          for (MergeQueueEntry entry : block) {
            BookmarksQueueableSyncEntity serverEntity = entry.first;
            BookmarksQueueableSyncEntity clientEntity = entry.second;
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "Server entity:" + serverEntity.toString());
              Log.v(TAG, "Client entity:" + clientEntity.toString());
            }
            opGenerator.add(serverEntity, clientEntity);
          }

          // One provider batch per block; any failing operation ends the merger with a database
          // error, and later blocks are not applied.
          mProvider.applyBatch(opGenerator.generate());
        } while (true);
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, "Merge queue empty.  Exiting. ");
        }
        status = ThreadStatusReporter.Status.OK;
      } catch (RemoteException e) {
        status = ThreadStatusReporter.Status.ERROR_DB;
        exitMsg =
            "Merger thread hit a remote exception in talking to the CP.  Bailing."
                + e.getLocalizedMessage();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, exitMsg, e);
        }
      } catch (OperationApplicationException e) {
        status = ThreadStatusReporter.Status.ERROR_DB;
        exitMsg =
            "Merger thread hit a OperationApplicationException in talking to the CP. Bailing."
                + e.getLocalizedMessage();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, exitMsg, e);
        }
      } catch (InterruptedException e) {
        status = ThreadStatusReporter.Status.ERROR_PROTOCOL_RECOVERABLE;
        exitMsg = "Merger thread interrupted.  Bailing.";
        Thread.currentThread().interrupt();
      } catch (ChromeProtocolException e) {
        status = ThreadStatusReporter.Status.ERROR_PROTOCOL_HOSED;
        exitMsg =
            "Merger thread encounted bad server or client data.  Bailing." +
                e.getLocalizedMessage();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, exitMsg, e);
        }
      } catch (RuntimeException e) {
        status = ThreadStatusReporter.Status.ERROR_PROTOCOL_HOSED;
        exitMsg = "Merger thread threw an unknown error.  Bailing. " + e.getLocalizedMessage();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, exitMsg, e);
        }
      } finally {
          // Killing the merge queue makes a reader that is still putting entries stop with a soft
          // error instead of waiting on a queue nobody drains.
          mMergeQueue.kill();
          mStatusReporter.report(status, exitMsg);
      }
    }
  }

  /**
   * Holds the final status and message of a worker thread.
   * Uses a latch to implement the waiters.
   */
  private static class ThreadStatusReporter extends CountDownLatch {

    /**
     * A latch of one count, released once by report.
     */
    public ThreadStatusReporter() {
      super(1);
    }

    /**
     * Statuses of a worker run; only OK and PENDING are treated as not failed.
     */
    public enum Status {
      // All is well.
      OK,

      // Still running.
      PENDING,

      // ERROR_PARSE, ERROR_DB and ERROR_PROTOCOL_HOSED are hard errors; ERROR_NETWORK,
      // ERROR_AUTH and ERROR_PROTOCOL_RECOVERABLE are soft errors.
      ERROR_PARSE,
      ERROR_DB,

      ERROR_NETWORK,
      ERROR_AUTH,
      ERROR_PROTOCOL_RECOVERABLE,
      ERROR_PROTOCOL_HOSED,

      ERROR_PROTOCOL_INCREMENTAL_SYNC_UNAVAILABLE;

      /**
       * PENDING counts as not failed, so the update loop keeps pulling while a worker has not
       * reported.
       */
      public boolean hasSucceededOrPending() {
        return this == OK || this == PENDING;
      }

      public boolean hasFailed() {
        return !hasSucceededOrPending();
      }
    }

    // In both error and OK cases, we return a message to the waiter to help out debugging.
    private String mMessage = null;

    // The last reported status.
    private Status mStatus = Status.PENDING;

    public String getMessage() {
      return mMessage;
    }

    /**
     * Status and message are set before the latch is released, so a waiter returning from await
     * reads the reported values.
     */
    public void report(Status status, String message) {
      this.mStatus = status;
      this.mMessage = message;
      super.countDown();
    }

    public Status getStatus() {
      return mStatus;
    }
  }

  private final void handleCommandFromServer(Sync.ClientCommand command) {
    // Example: the server asks for 250, so 100 is used; 40 is used as is; 3 is below the minimum
    // of 5 and is ignored, keeping the current size.
    int newCommitBatchSize = Math.min(DEFAULT_MAX_COMMIT_BATCH_SIZE, command.getMaxCommitBatchSize());
    if (newCommitBatchSize < MIN_COMMIT_BATCH_SIZE) {
      Log.w(
          TAG,
          "Ignoring the server command to change the commit batch size to "
              + command.getMaxCommitBatchSize()
              + ", as this is less than the minimum allowed by the client: "
              + MIN_COMMIT_BATCH_SIZE);
    } else {
      mMaxCommitBatchSize = newCommitBatchSize;
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(
            TAG,
            "Changing the max commit batch size to "
                + mMaxCommitBatchSize
                + " at the server's request.");
      }
    }
  }

  @Override
  protected void onLogSyncDetails(long upBandwidth, long downBandwidth, SyncResult result) {
      StringBuffer sb = new StringBuffer();

      getStatsString(sb, result);

      // Writes one event log entry per sync with the authority, the bandwidth figures and the
      // stats string.
      EventLog.writeEvent(203001, BROWSER_AUTHORITY, upBandwidth, downBandwidth,
              sb.toString());
  }

  protected void getStatsString(StringBuffer buffer, SyncResult result) {
      // Example: 3 updates, 2 inserts and 5 entries give "u3i2n5" followed by the result's debug
      // string; zero counters add nothing.
      if (result.stats.numUpdates > 0) buffer.append("u").append(result.stats.numUpdates);
      if (result.stats.numInserts > 0) buffer.append("i").append(result.stats.numInserts);
      if (result.stats.numDeletes > 0) buffer.append("d").append(result.stats.numDeletes);
      if (result.stats.numEntries > 0) buffer.append("n").append(result.stats.numEntries);
      if (result.stats.numSkippedEntries > 0)
          buffer.append("k").append(result.stats.numSkippedEntries);
      buffer.append(result.toDebugString());
  }

  /**
   * Database lookups between a row's local id and its server id.
   */
  private static class IdHelper {
    /**
     * Returns the local id for the given remote id by performing a database lookup.
     *
     * @param remoteId remote (sync) ID
     * @param accountName account name
     * @param accountType account type
     * @param client
     * @return local ID (_id column)
     */
    private static Long getLocalIdFromRemoteId(String remoteId, String accountName,
        String accountType, ContentProviderClient client) throws RemoteException {
      // Scoped to the account and matched on sourceid; returns the first row's id, or null when no
      // row matches.
      Cursor c = null;
      try {
        c =
            client.query(
                BOOKMARKS_URI_FOR_READ,
                new String[] {"_id"},
                ACCOUNT_NAME
                    + "=? AND "
                    + ACCOUNT_TYPE
                    + "=? AND "
                    + "sourceid"
                    + "=?",
                new String[] {accountName, accountType, remoteId},
                null);
        if (c.moveToFirst() && !c.isNull(0)) {
          return c.getLong(0);
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }
      return null;
    }

    /**
     * Returns the remote id for the given local id by performing a database lookup.
     *
     * @param localId local (system) ID
     * @param client
     * @return remote ID (sourceid column)
     */
    private static String getRemoteIdFromLocalId(
        long localId, ContentProviderClient client) throws RemoteException {
      // Looks the row up by id alone without an account filter; returns null when the row is
      // missing or has no sourceid yet.
      Cursor c = null;
      try {
        c =
            client.query(
                BOOKMARKS_URI_FOR_READ,
                new String[] {"sourceid"},
                "_id" + "=?",
                new String[] {Long.toString(localId)},
                null);
        if (c.moveToFirst() && !c.isNull(0)) {
          return c.getString(0);
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }
      return null;
    }
  }
}
