/*
 * Gives the builders for folder items: each factory passes true, so the built entity has its
 * folder field set, where Leaf's factories pass false.
 */
package com.google.chrome.bookmarks.sync.api.data;

/**
 * A bookmark folder: builders of its syncable items.
 */
public class Folder {
  public static SyncableItem.InsertBuilder newInsertBuilder() {
    return new SyncableItem.InsertBuilder(true);
  }

  public static SyncableItem.ModifyBuilder newModifyBuilder() {
    return new SyncableItem.ModifyBuilder(true);
  }

  public static SyncableItem.DeleteBuilder newDeleteBuilder() {
    return new SyncableItem.DeleteBuilder(true);
  }
}
