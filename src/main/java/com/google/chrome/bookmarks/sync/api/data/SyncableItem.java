package com.google.chrome.bookmarks.sync.api.data;

import com.google.personalization.chrome.cosmosync.server.syncproto.Sync;

/**
 * One local change to commit: an insert, a modify or a delete of a sync entity.
 */
public class SyncableItem {
  public static final int INSERT_TYPE = 1;
  public static final int MODIFY_TYPE = 2;
  public static final int DELETE_TYPE = 3;

  private final int mType;
  private final Sync.SyncEntity mSyncEntity;

  private SyncableItem(int type, Sync.SyncEntity syncEntity) {
    mType = type;
    mSyncEntity = syncEntity;
  }

  public int getType() {
    return mType;
  }

  public Sync.SyncEntity getSyncEntity() {
    return mSyncEntity;
  }

  @Override
  public String toString() {
    return "SyncableItem type " + mType + ": " + mSyncEntity;
  }

  /**
   * Builds the entity of an item; each setter returns the builder of the item's kind.
   */
  public abstract static class Builder<T extends Builder<T>> {
    private final int mType;
    protected final Sync.SyncEntity.Builder mEntity = Sync.SyncEntity.newBuilder();

    Builder(int type, boolean isFolder) {
      mType = type;
      mEntity.setFolder(isFolder);
    }

    @SuppressWarnings("unchecked")
    private T self() {
      return (T) this;
    }

    public T setId(String id) {
      mEntity.setIdString(id);
      return self();
    }

    public T setVersion(Long version) {
      if (version != null) {
        mEntity.setVersion(version);
      }
      return self();
    }

    public T setParentId(String parentId) {
      if (parentId != null) {
        mEntity.setParentIdString(parentId);
      }
      return self();
    }

    public T setCreationTime(long time) {
      mEntity.setCtime(time);
      return self();
    }

    public T setModifyTime(long time) {
      mEntity.setMtime(time);
      return self();
    }

    public T setName(String name) {
      mEntity.setName(name);
      return self();
    }

    public T setNonUniqueName(String name) {
      mEntity.setNonUniqueName(name);
      return self();
    }

    public T setSpecifics(Sync.EntitySpecifics specifics) {
      mEntity.setSpecifics(specifics);
      return self();
    }

    public T setClientDefinedUniqueTag(String tag) {
      mEntity.setClientDefinedUniqueTag(tag);
      return self();
    }

    public T setInsertAfterItemId(String id) {
      mEntity.setInsertAfterItemId(id);
      return self();
    }

    /**
     * Throws IllegalStateException when a field that this kind of item needs is missing: every
     * item needs an id and a version, and an insert or a modify a parent.
     */
    public void validate() {
      if (!mEntity.hasIdString() || !mEntity.hasVersion()
          || (mType != DELETE_TYPE && !mEntity.hasParentIdString())) {
        throw new IllegalStateException("Missing id, version or parent: " + mEntity);
      }
    }

    public SyncableItem build() {
      validate();
      return new SyncableItem(mType, mEntity.build());
    }
  }

  /**
   * A new entity, sent with its local id and version 0.
   */
  public static class InsertBuilder extends Builder<InsertBuilder> {
    InsertBuilder(boolean isFolder) {
      super(INSERT_TYPE, isFolder);
      mEntity.setVersion(0);
    }

    public InsertBuilder setLocalId(String localId) {
      return setId(localId);
    }
  }

  public static class ModifyBuilder extends Builder<ModifyBuilder> {
    ModifyBuilder(boolean isFolder) {
      super(MODIFY_TYPE, isFolder);
    }
  }

  public static class DeleteBuilder extends Builder<DeleteBuilder> {
    DeleteBuilder(boolean isFolder) {
      super(DELETE_TYPE, isFolder);
      mEntity.setDeleted(true);
    }
  }
}
