package com.google.android.syncadapters.bookmarks;

import static com.google.android.syncadapters.bookmarks.BookmarksSyncAdapter.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.personalization.chrome.cosmosync.server.syncproto.Bookmarks;
import com.google.personalization.chrome.cosmosync.server.syncproto.Sync;

/**
 * One bookmark or folder as the reader and the merger see it: a server entity, a local row, or
 * empty when no local row matches.
 */
public class BookmarksQueueableSyncEntity {
  String mRemoteId;
  String mRemoteParentId;
  String mServerUniqueTag;
  String mClientUniqueTag;
  /** The GUID of the client that created the entity. */
  String mClientGuid;
  /** The creating client's item id for a server entity, the _id of a local row. */
  Long mLocalId;
  boolean mIsDeleted;
  boolean mIsDirty;
  boolean mIsEmpty;
  private final ContentValues mValues = new ContentValues();

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * The bookmarks columns that a server entity sets on its local row, its parent aside.
   */
  public ContentValues asContentValues() {
    return mValues;
  }

  @Override
  public String toString() {
    return "remoteId: " + mRemoteId + "; remoteParentId: " + mRemoteParentId
        + "; serverTag: " + mServerUniqueTag + "; clientTag: " + mClientUniqueTag
        + "; clientGuid: " + mClientGuid + "; localId: " + mLocalId + "; deleted: " + mIsDeleted
        + "; dirty: " + mIsDirty + "; empty: " + mIsEmpty + "; " + mValues;
  }

  public static class Builder {
    private BookmarksQueueableSyncEntity mEntity = new BookmarksQueueableSyncEntity();

    public Builder clear() {
      mEntity = new BookmarksQueueableSyncEntity();
      mEntity.mIsEmpty = true;
      return this;
    }

    /**
     * Takes the fields of a server entity.
     */
    public Builder parse(Sync.SyncEntity entity) {
      mEntity = new BookmarksQueueableSyncEntity();
      mEntity.mRemoteId = entity.hasIdString() ? entity.getIdString() : null;
      mEntity.mRemoteParentId = entity.hasParentIdString() ? entity.getParentIdString() : null;
      mEntity.mServerUniqueTag =
          entity.hasServerDefinedUniqueTag() ? entity.getServerDefinedUniqueTag() : null;
      mEntity.mClientUniqueTag =
          entity.hasClientDefinedUniqueTag() ? entity.getClientDefinedUniqueTag() : null;
      mEntity.mClientGuid =
          entity.hasOriginatorCacheGuid() ? entity.getOriginatorCacheGuid() : null;
      try {
        mEntity.mLocalId = entity.hasOriginatorClientItemId()
            ? Long.valueOf(entity.getOriginatorClientItemId()) : null;
      } catch (NumberFormatException e) {
        mEntity.mLocalId = null;
      }
      mEntity.mIsDeleted = entity.getDeleted();

      final Bookmarks.BookmarkSpecifics bookmark =
          entity.getSpecifics().getExtension(Bookmarks.bookmark);
      final ContentValues values = mEntity.mValues;
      values.put("title", entity.getName());
      values.put("url", bookmark.hasUrl() ? bookmark.getUrl() : null);
      values.put("favicon", bookmark.hasFavicon() ? bookmark.getFavicon().toByteArray() : null);
      values.put("folder", entity.getFolder() ? 1 : 0);
      values.put("position", entity.getPositionInParent());
      values.put("created", entity.getCtime());
      values.put("modified", entity.getMtime());
      values.put("sourceid", mEntity.mRemoteId);
      values.put("sync1", mEntity.mRemoteParentId);
      values.put("sync2", entity.getVersion());
      values.put("sync3", mEntity.mServerUniqueTag);
      values.put("sync4", mEntity.mClientUniqueTag);
      return this;
    }

    /**
     * Takes the fields of the cursor's current row, read with PROJ_BOOKMARKS.
     */
    public Builder parse(Cursor c) {
      mEntity = new BookmarksQueueableSyncEntity();
      mEntity.mLocalId = c.getLong(PROJ_LOCAL_ID);
      mEntity.mRemoteId = c.getString(PROJ_REMOTE_ID);
      mEntity.mRemoteParentId = c.getString(PROJ_REMOTE_PARENT_ID);
      mEntity.mServerUniqueTag = c.getString(PROJ_SERVER_UNIQUE_TAG);
      mEntity.mClientUniqueTag = c.getString(PROJ_CLIENT_UNIQUE_TAG);
      mEntity.mIsDeleted = c.getInt(PROJ_IS_DELETED) != 0;
      mEntity.mIsDirty = c.getInt(PROJ_DIRTY) != 0;
      return this;
    }

    public BookmarksQueueableSyncEntity build() {
      return mEntity;
    }
  }
}
