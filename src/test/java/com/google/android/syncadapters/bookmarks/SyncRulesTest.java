/*
 * These tests cover the rules of the adapter's building blocks without a device: the closable
 * queue that hands items between threads, and ClientSyncState's byte form. The queue tests check
 * that close still lets takers drain while kill drops items, and that both refuse puts.
 */
package com.google.android.syncadapters.bookmarks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SyncRulesTest {
  @Test
  public void queue_closeLetsTakersDrainAndRefusesPuts() throws Exception {
    // Capacity three lets all three puts return without blocking, so close comes after a full
    // queue.
    final ClosableBlockingQueue<String> queue = new ClosableBlockingQueue<String>(3);
    queue.put("a");
    queue.put("b");
    queue.put("c");
    queue.close();

    assertThrows(ClosableBlockingQueue.QueueClosedException.class, () -> queue.put("d"));
    // take(n) returns up to n items in the order they were put.
    assertEquals(Arrays.asList("a", "b"), queue.take(2));
    assertEquals("c", queue.take());
    // Once closed and drained, take returns null instead of blocking, and take(2) gives an empty
    // list.
    assertNull(queue.take());
    assertTrue(queue.take(2).isEmpty());
  }

  @Test
  public void queue_killDropsItemsAndWakesBlockedPutter() throws Exception {
    // Capacity one makes the second put block on the executor's thread.
    final ClosableBlockingQueue<String> queue = new ClosableBlockingQueue<String>(1);
    queue.put("a");
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Future<?> blockedPut = executor.submit(() -> {
      queue.put("b");
      return null;
    });
    // The pause gives the putter time to block before kill, so this tests waking a waiting thread.
    Thread.sleep(100);

    queue.kill();

    final ExecutionException e =
        assertThrows(ExecutionException.class, () -> blockedPut.get(5, TimeUnit.SECONDS));
    // Future.get wraps what the task threw, so the QueueClosedException from the blocked put is
    // the cause.
    assertTrue(e.getCause() instanceof ClosableBlockingQueue.QueueClosedException);
    // After kill, take gives null at once, so the item put before it was dropped.
    assertNull(queue.take());
    executor.shutdown();
  }

  @Test
  public void clientSyncState_survivesBytesAndRefusesGarbage() throws Exception {
    final byte[] token = "42".getBytes(StandardCharsets.UTF_8);
    final BookmarksSyncAdapter.ClientSyncState state =
        BookmarksSyncAdapter.ClientSyncState.newBuilder()
            .setClientGuid("guid").setServerBday("bday").setProgressMarkerToken(token).build();

    final BookmarksSyncAdapter.ClientSyncState read =
        BookmarksSyncAdapter.ClientSyncState.parseFrom(state.toBytes());

    assertEquals("guid", read.getClientGuid());
    assertEquals("bday", read.getServerBday());
    assertArrayEquals(token, read.getProgressMarkerToken());
    // A state built without a remote version reads back with none.
    assertNull(read.getRemoteVersion());
    // Bytes that are not a valid record end in ProviderException.
    assertThrows(ProviderException.class,
        () -> BookmarksSyncAdapter.ClientSyncState.parseFrom(new byte[] {(byte) 0xff}));
  }
}
