package com.google.chrome.bookmarks.sync.api.data;

import com.google.personalization.chrome.cosmosync.server.syncproto.Sync;

import java.util.List;

/**
 * The server's answer to a Commit request.
 */
public class CommitResult {
  private final Sync.ClientToServerResponse mResponse;

  public CommitResult(Sync.ClientToServerResponse response) {
    mResponse = response;
  }

  public Sync.ClientToServerResponse.ErrorType getErrorCode() {
    return mResponse.getErrorCode();
  }

  public String getStoreBirthday() {
    return mResponse.hasStoreBirthday() ? mResponse.getStoreBirthday() : null;
  }

  /**
   * One answer per committed entry, or null when the response has no commit part.
   */
  public List<Sync.CommitResponse.EntryResponse> getEntryResponses() {
    return mResponse.hasCommit() ? mResponse.getCommit().getEntryresponseList() : null;
  }
}
