/*
 * Checks the rules that SyncableItem's builders keep for each kind of change, and the sync entity
 * they produce. validate throws IllegalStateException for a missing version, id or parent. build
 * gives an insert the local id at version zero, and a delete the deleted flag.
 */
package com.google.chrome.bookmarks.sync.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.personalization.chrome.cosmosync.server.syncproto.Sync;

import org.junit.Test;

public class SyncableItemTest {
  @Test
  public void validate_refusesItemsMissingWhatTheirKindNeeds() {
    assertThrows(IllegalStateException.class,
        () -> Leaf.newModifyBuilder().setId("s1").setParentId("s0").build()); // no version
    assertThrows(IllegalStateException.class,
        () -> Folder.newDeleteBuilder().setVersion(3L).validate()); // no id
    assertThrows(IllegalStateException.class,
        () -> Leaf.newInsertBuilder().setLocalId("7").validate()); // no parent
    // A delete needs only the server id and version: a null parent passes validate.
    Leaf.newDeleteBuilder().setId("s1").setVersion(3L).setParentId(null).validate();
  }

  @Test
  public void build_insertSendsLocalIdAtVersionZeroAndDeleteIsMarked() {
    final SyncableItem insert =
        Folder.newInsertBuilder().setLocalId("7").setParentId("s2").setName("Folder").build();
    final Sync.SyncEntity entity = insert.getSyncEntity();
    assertEquals(SyncableItem.INSERT_TYPE, insert.getType());
    assertEquals("7", entity.getIdString());
    // An insert carries the local id as its id string and version 0.
    assertEquals(0, entity.getVersion());
    assertTrue(entity.getFolder());

    final SyncableItem delete = Leaf.newDeleteBuilder().setId("s9").setVersion(4L).build();
    assertEquals(SyncableItem.DELETE_TYPE, delete.getType());
    assertTrue(delete.getSyncEntity().getDeleted());
    // A delete of a Leaf still reports folder as false.
    assertEquals(false, delete.getSyncEntity().getFolder());
  }
}
