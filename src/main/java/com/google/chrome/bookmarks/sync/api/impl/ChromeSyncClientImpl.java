package com.google.chrome.bookmarks.sync.api.impl;

import android.accounts.OperationCanceledException;
import android.util.Log;

import com.google.android.common.http.GoogleHttpClient;
import com.google.chrome.bookmarks.sync.api.AuthInfo;
import com.google.chrome.bookmarks.sync.api.ChromeHttpException;
import com.google.chrome.bookmarks.sync.api.ChromeSyncClient;
import com.google.chrome.bookmarks.sync.api.data.CommitResult;
import com.google.chrome.bookmarks.sync.api.data.SyncableItem;
import com.google.chrome.bookmarks.sync.api.data.UpdateResult;
import com.google.common.base.Preconditions;
import com.google.personalization.chrome.cosmosync.server.syncproto.Bookmarks;
import com.google.personalization.chrome.cosmosync.server.syncproto.Sync;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.wireless.gdata2.client.AuthenticationException;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Default implementation of a {@link ChromeSyncClient}.
 */
public class ChromeSyncClientImpl implements ChromeSyncClient {
  private static final String TAG = ChromeSyncClientImpl.class.getSimpleName();
  private final String mBaseUrl;
  private final HttpClientFactory mHttpClientFactory;
  private final int mProtocolVersion;

  /**
   * A basic (fairly auxiliary) factory for instantiating new HTTP clients.
   */
  public interface HttpClientFactory {
    public GoogleHttpClient createNewHttpClient();
  }

  /**
   * Every request from this instance goes to the same fixed URL and carries protocolVersion
   * unchanged. No range check is made on it.
   */
  public ChromeSyncClientImpl(HttpClientFactory httpClientFactory,
      int protocolVersion) {
    Preconditions.checkNotNull(httpClientFactory, "http client factory must not be null");

    // Note:  the client id is hard-coded.
    mBaseUrl = "https://clients4.google.com/chrome-sync/command?client=55555";
    mHttpClientFactory = httpClientFactory;
    mProtocolVersion = protocolVersion;
  }

  /**
   * Retrieves updates from the server for this client's account.
   * @param accountInfo to perform the operation for.
   * @param clientVersion client version from a pre-migration sync service.
   * Null if none exists.
   * @param cacheGuid of this client.
   * @param batchSize of how many items to retrieve per request
   * @param progressMarkerToken opaque token denoting where to retrieve
   * updates from.
   * @param serverBday of the server we're connecting to.
   *
   * @return an {@link UpdateResult} updates from this client's account
   *
   * @throws IOException
   * @throws AuthenticationException
   * @throws ChromeHttpException in case of problems we get from the server.
   */
  @Override
  public UpdateResult getServerUpdates(AuthInfo accountInfo,
      Long clientVersion, String cacheGuid, int batchSize,
      byte[] progressMarkerToken, String serverBday)
      throws IOException, AuthenticationException, ChromeHttpException {
    Preconditions.checkNotNull(accountInfo, "Account info must not be null");
    // The isLoggable guard keeps the log string from being built unless verbose logging is on.
    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "getServerUpdates for account " + accountInfo.getAccountName());
    }

    HttpPost httpPost = new HttpPost(mBaseUrl);

    String authToken;
    // The token is fetched before the body is built or a client is created. A cancelled auth
    // prompt therefore fails before any serialization or network work.
    try {
      authToken = accountInfo.getAuthToken();
    } catch (OperationCanceledException oce) {
      String errorMessage = "Looks like the user canceled an authentication request";
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, errorMessage, oce);
      }
      // Cancellation is rethrown as AuthenticationException, which keeps the cause. Callers then
      // only handle the exceptions declared on the interface.
      throw new AuthenticationException(errorMessage, oce);
    }
    String accountName = accountInfo.getAccountName();
    httpPost.addHeader("Authorization", "GoogleLogin auth=" + authToken);

    // Serialize the protobuf data to send.
    httpPost.setEntity(new ByteArrayEntity(constructUpdateRequest(accountName,
        clientVersion, batchSize, progressMarkerToken, serverBday).toByteArray()));

    // Each call gets a fresh client from the factory. The finally block closes it on every path,
    // including non-200 statuses and parse failures.
    GoogleHttpClient httpClient = mHttpClientFactory.createNewHttpClient();
    try {
      HttpResponse httpResponse = httpClient.execute(httpPost);
      StatusLine status = httpResponse.getStatusLine();
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, status.toString());
      }

      // Only exactly 200 is accepted. Any other status, including other 2xx codes, becomes a
      // ChromeHttpException that carries the code, and the body is not read.
      if (status.getStatusCode() != 200) {
        throw new ChromeHttpException(status.toString(), status.getStatusCode());
      } else {
        // A new registry is built on each call. Registering the bookmark extension lets bookmark
        // specifics parse as that extension rather than as unknown fields.
        ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
        registry.add(Bookmarks.bookmark);

        // The response stream is fully parsed here, before the finally block closes the client.
        Sync.ClientToServerResponse response =
            Sync.ClientToServerResponse.parseFrom(httpResponse.getEntity().getContent(),
                registry);
        return new UpdateResult(response);
      }
    } finally {
      httpClient.close();
    }
  }

  /**
   * Pushes local changes to the server
   * @param dataType to push local changes for.
   * @param syncableItems of bookmarks, modified locally, to push
   * @param errorDetected of whether something is out of sync client-side
   * @param accountInfo associated with the current account.
   * @param cacheGuid associated with this sync request.
   * @param serverBday of the server we're connecting to.
   *
   * @return a {@link CommitResult} with the server's response
   * @throws ChromeHttpException in case of any issues from the server
   * @throws AuthenticationException in case of problems auth'ing to the
   *  server
   * @throws IOException
   */
  @Override
  public synchronized CommitResult postLocalCommits(DataType dataType,
      List<SyncableItem> syncableItems, boolean errorDetected, AuthInfo accountInfo,
      String cacheGuid, String serverBday)
      throws IOException, AuthenticationException, ChromeHttpException {
    // This method is synchronized, so commits through one instance run one at a time.
    // getServerUpdates is not synchronized and can overlap a commit.
    Preconditions.checkNotNull(dataType, "Data type must not be null");
    Preconditions.checkNotNull(syncableItems, "Commit items must not be null");
    Preconditions.checkNotNull(accountInfo, "Account info must not be null");
    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "postLocalCommits for " + dataType + " and account " +
          accountInfo.getAccountName() + " with " + syncableItems.size() +
          " entries");
    }

    // Generated protobuf setters throw NullPointerException on null, so cacheGuid must be
    // non-null.
    Sync.CommitMessage.Builder commitMessageBuilder = Sync.CommitMessage.newBuilder()
        .setCacheGuid(cacheGuid);
    // All items are checked before auth or network work. One null entity aborts the whole commit
    // and nothing is sent. An empty list still posts a commit with no entries.
    for (SyncableItem item : syncableItems) {
      Sync.SyncEntity entity = item.getSyncEntity();
      if (entity != null) {
        commitMessageBuilder.addEntries(entity);
      } else {
        throw new IllegalArgumentException("A syncable item has a null constituent " +
            "entity.  Ignoring.");
      }
    }

    HttpPost httpPost = new HttpPost(mBaseUrl);
    String authToken;
    try {
      authToken = accountInfo.getAuthToken();
    } catch (OperationCanceledException oce) {
      String errorMessage = "Looks like the user canceled an authentication request";
      Log.e(TAG, errorMessage, oce);
      throw new AuthenticationException(errorMessage, oce);
    }
    String accountName = accountInfo.getAccountName();
    httpPost.addHeader("Authorization", "GoogleLogin auth=" + authToken);

    // Serialize the protobuf data to send.
    httpPost.setEntity(new ByteArrayEntity(constructCommitRequest(accountName,
        dataType, commitMessageBuilder.build(), serverBday).toByteArray()));
    GoogleHttpClient httpClient = mHttpClientFactory.createNewHttpClient();
    try {
      HttpResponse httpResponse = httpClient.execute(httpPost);
      StatusLine status = httpResponse.getStatusLine();
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, status.toString());
      }
      if (status.getStatusCode() != 200) {
        throw new ChromeHttpException(status.toString(), status.getStatusCode());
      } else {
        ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
        registry.add(Bookmarks.bookmark);
        Sync.ClientToServerResponse response =
            Sync.ClientToServerResponse.parseFrom(httpResponse.getEntity().getContent(), registry);
        return new CommitResult(response);
      }
    } finally {
      httpClient.close();
    }
  }

  /**
   * Constructs a {@link Sync.ClientToServerMessage} used for requesting
   * updates from the server.
   * @param accountName applying updates to.
   * @param clientVersion from a pre-migration sync service, or null.
   * @param batchSize of how many items to retrieve per request
   * @param progressMarkerToken opaque token denoting where to retrieve
   * updates from, or null.
   * @param serverBday  of the server we're connecting to.
   * @throws InvalidProtocolBufferException
   */
  private Sync.ClientToServerMessage constructUpdateRequest(String accountName,
      Long clientVersion, int batchSize, byte[] progressMarkerToken,
      String serverBday)
        throws InvalidProtocolBufferException  {
    // The requested type is always bookmarks, whatever the caller syncs.
    Sync.EntitySpecifics entitySpecifics =
        DataTypeTranslator.translateDataTypeToEntitySpecifics(
            DataType.BOOKMARKS);
    Sync.GetUpdatesMessage.Builder getUpdatesMessageBuilder =
        Sync.GetUpdatesMessage.newBuilder()
            .setRequestedTypes(entitySpecifics)
            .setBatchSize(batchSize);

    Sync.DataTypeProgressMarker.Builder progressMarkerBuilder =
        Sync.DataTypeProgressMarker.newBuilder();
    // clientVersion takes precedence, and the token is ignored when both are given. When neither
    // is given, the marker carries only the data type id.
    if (clientVersion != null) {
      progressMarkerBuilder.setTimestampTokenForMigration(clientVersion);
    } else {
      if (progressMarkerToken != null) {
        // copyFrom copies the bytes, so later changes to the caller's array do not alter the
        // message.
        progressMarkerBuilder.setToken(ByteString.copyFrom(progressMarkerToken));
      }
    }

    // Data type id of the bookmarks type.
    progressMarkerBuilder.setDataTypeId(32904);
    getUpdatesMessageBuilder.addFromProgressMarker(progressMarkerBuilder);
    Sync.ClientToServerMessage clientToServerMessage;

    // The store birthday is set only when known. Passing null to the setter would throw, so the
    // field is left absent instead.
    if (serverBday != null) {
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "progressMarker:  " + progressMarkerToken + " serverBday: "
            + serverBday);
      }
      clientToServerMessage = Sync.ClientToServerMessage.newBuilder().setShare(accountName)
          .setMessageContents(Sync.ClientToServerMessage.Contents.GET_UPDATES)
          .setGetUpdates(getUpdatesMessageBuilder)
          .setProtocolVersion(mProtocolVersion)
          .setStoreBirthday(serverBday)
          .build();
    } else {
      clientToServerMessage = Sync.ClientToServerMessage.newBuilder().setShare(accountName)
          .setMessageContents(Sync.ClientToServerMessage.Contents.GET_UPDATES)
          .setGetUpdates(getUpdatesMessageBuilder)
          .setProtocolVersion(mProtocolVersion)
          .build();
    }
    return clientToServerMessage;
  }

  /**
   * Constructs a {@link Sync.ClientToServerMessage} used for sending commits to
   * the server.
   * @param accountName applying commits to the server
   * @param dataType of the commit message
   * @param commitMessage to send to the server
   * @param serverBday of the server we're connecting to, or null.
   */
  private Sync.ClientToServerMessage constructCommitRequest(String accountName,
      DataType dataType, Sync.CommitMessage commitMessage, String serverBday) {
    Sync.ClientToServerMessage clientToServerMessage;

    // The same null rule as in the update request applies to the store birthday here.
    if (serverBday != null) {
     clientToServerMessage =
        Sync.ClientToServerMessage.newBuilder().setShare(accountName)
        .setMessageContents(Sync.ClientToServerMessage.Contents.COMMIT)
        .setCommit(commitMessage)
        .setProtocolVersion(mProtocolVersion)
        .setStoreBirthday(serverBday)
        .build();
    } else {
      clientToServerMessage = Sync.ClientToServerMessage.newBuilder().setShare(accountName)
          .setMessageContents(Sync.ClientToServerMessage.Contents.COMMIT)
          .setCommit(commitMessage)
          .setProtocolVersion(mProtocolVersion)
          .build();
    }

    return clientToServerMessage;
  }
}
