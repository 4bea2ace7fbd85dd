package com.google.chrome.bookmarks.sync.api.data;

/**
 * A bookmark, the leaf of the tree: builders of its syncable items.
 */
public class Leaf {
  public static SyncableItem.InsertBuilder newInsertBuilder() {
    return new SyncableItem.InsertBuilder(false);
  }

  public static SyncableItem.ModifyBuilder newModifyBuilder() {
    return new SyncableItem.ModifyBuilder(false);
  }

  public static SyncableItem.DeleteBuilder newDeleteBuilder() {
    return new SyncableItem.DeleteBuilder(false);
  }
}
