package com.google.chrome.bookmarks.sync.api.impl;

import com.google.personalization.chrome.cosmosync.server.syncproto.Sync;
import com.google.protobuf.TextFormat;

/**
 * Readable forms of protocol messages, for logs.
 */
public class PrettyPrinter {
  /**
   * Appends the entity on one line under the given label.
   */
  public static void entityToString(Sync.SyncEntity entity, String label, StringBuilder out) {
    out.append('\n').append(label).append(": ").append(TextFormat.printer().shortDebugString(entity));
  }
}
