package com.google.chrome.bookmarks.sync.api.impl;

import com.google.chrome.bookmarks.sync.api.ChromeSyncClient;
import com.google.personalization.chrome.cosmosync.server.syncproto.Bookmarks;
import com.google.personalization.chrome.cosmosync.server.syncproto.Sync;

/**
 * Translates the client's data types into the protocol's entity specifics.
 */
public class DataTypeTranslator {
  /**
   * Returns the EntitySpecifics that asks the server for the given data type.
   */
  public static Sync.EntitySpecifics translateDataTypeToEntitySpecifics(
      ChromeSyncClient.DataType dataType) {
    switch (dataType) {
      case BOOKMARKS:
        return Sync.EntitySpecifics.newBuilder()
            .setExtension(Bookmarks.bookmark, Bookmarks.BookmarkSpecifics.getDefaultInstance())
            .build();
      default:
        throw new IllegalArgumentException("Unknown data type " + dataType);
    }
  }
}
