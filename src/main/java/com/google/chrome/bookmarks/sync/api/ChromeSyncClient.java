package com.google.chrome.bookmarks.sync.api;

import com.google.chrome.bookmarks.sync.api.data.CommitResult;
import com.google.chrome.bookmarks.sync.api.data.SyncableItem;
import com.google.chrome.bookmarks.sync.api.data.UpdateResult;
import com.google.wireless.gdata2.client.AuthenticationException;

import java.io.IOException;
import java.util.List;

/**
 * A Chrome Sync Client communicates with the Chrome server, allowing for basic
 * operations like getting updates and pushing local changes to the server.
 */
public interface ChromeSyncClient {

  /**
   * Data types that can be synced. Only bookmarks are supported.
   */
  public static enum DataType {
    /**
     * The only constant. getServerUpdates takes no data type and always asks for this one, so
     * adding a constant here does not by itself make updates for the new type be fetched.
     * postLocalCommits does take a DataType, and the implementation rejects null for it.
     */
    BOOKMARKS
  }

  /**
   * Performs a GetUpdates operation on the active account and
   * all given data types.
   * @param accountInfo account to perform the operation for.
   * @param clientVersion client version (from a pre-migration sync service),
   * or null if none exists.
   * @param cacheGuid of this client.
   * @param batchSize  how many items to retrieve per request
   * @param progressMarkerToken opaque token denoting where to retrieve
   * updates from.
   * @param serverBday of the connected store.
   *
   * @throws IOException in case of network difficulties
   * @throws AuthenticationException if the client can't tell the server
   * who it is.
   * @throws ChromeHttpException if the server returns a non 200 status code.
   */
  public UpdateResult getServerUpdates(AuthInfo accountInfo, Long clientVersion,
      String cacheGuid, int batchSize, byte[] progressMarkerToken,
      String serverBday)
      throws IOException, AuthenticationException, ChromeHttpException;

  /**
   * Posts local changes to the server.
   * @param dataType type of syncable item we're posting.
   * @param syncableItems to post
   * @param errorDetected  if there were errors to relay.
   * @param accountInfo associated with the current account.
   * @param clientGuid associated with this sync request.
   * @param serverBday of the server we're talking to
   *
   * @throws IOException in case of network difficulties
   * @throws AuthenticationException if the client can't tell the server
   * who it is.
   * @throws ChromeHttpException if the server returns a non 200 status code.
   */
  public CommitResult postLocalCommits(ChromeSyncClient.DataType dataType,
      List<SyncableItem> syncableItems, boolean errorDetected,
      AuthInfo accountInfo, String clientGuid, String serverBday)
      throws IOException, AuthenticationException, ChromeHttpException;
}
