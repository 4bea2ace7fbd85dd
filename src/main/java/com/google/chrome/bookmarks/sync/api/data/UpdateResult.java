/*
 * Wraps one GetUpdates response and reads its parts. The store birthday, client command,
 * changes-remaining count and progress-marker list come back as null when the server left them
 * out.
 */
package com.google.chrome.bookmarks.sync.api.data;

import com.google.personalization.chrome.cosmosync.server.syncproto.Sync;

import java.util.List;

/**
 * The server's answer to a GetUpdates request.
 */
public class UpdateResult {
  private final Sync.ClientToServerResponse mResponse;

  public UpdateResult(Sync.ClientToServerResponse response) {
    mResponse = response;
  }

  public Sync.ClientToServerResponse.ErrorType getErrorCode() {
    return mResponse.getErrorCode();
  }

  public String getStoreBirthday() {
    return mResponse.hasStoreBirthday() ? mResponse.getStoreBirthday() : null;
  }

  public Sync.ClientCommand getClientCommand() {
    return mResponse.hasClientCommand() ? mResponse.getClientCommand() : null;
  }

  /**
   * Null, not 0, when the count is absent; a count the server sent as 0 comes back as 0.
   */
  public Long getChangesRemaining() {
    return mResponse.getGetUpdates().hasChangesRemaining()
        ? mResponse.getGetUpdates().getChangesRemaining() : null;
  }

  /**
   * Reads the GetUpdates part even when the response has none; protobuf then gives the default
   * instance, so the list is empty.
   */
  public List<Sync.SyncEntity> getEntries() {
    return mResponse.getGetUpdates().getEntriesList();
  }

  /**
   * The new progress markers, or null when the server sent none.
   */
  public List<Sync.DataTypeProgressMarker> getProgressMarkers() {
    final List<Sync.DataTypeProgressMarker> markers =
        mResponse.getGetUpdates().getNewProgressMarkerList();
    return markers.isEmpty() ? null : markers;
  }

  @Override
  public String toString() {
    // Goes through getEntries and getChangesRemaining, so a response with no GetUpdates part logs
    // 0 entries and a remaining count of null.
    return "UpdateResult: " + mResponse.getErrorCode() + ", "
        + getEntries().size() + " entries, changes remaining " + getChangesRemaining();
  }
}
