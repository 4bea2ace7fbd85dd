/*
 * Runs whole syncs through the SyncHarness helpers and checks how each failure lands in the
 * SyncResult, reduced to the auth, io and parse counters. Where a case needs a particular server
 * reply, answer starts a local HttpServer on a free port and points the googlehttpclient.base
 * property at it, and the @After hook stops that server. The tests add rows with add, look them up
 * with row and localId, and compare storedState before and after a sync to see whether the sync
 * state was kept.
 */
package com.google.android.syncadapters.bookmarks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.content.ContentValues;
import android.content.SyncResult;
import android.content.SyncStats;
import android.database.Cursor;
import android.provider.BrowserContract;
import android.util.EventLog;

import com.google.android.gsf.SubscribedFeeds;
import com.google.personalization.chrome.cosmosync.server.syncproto.Sync;
import com.google.personalization.chrome.cosmosync.server.syncproto.Sync.ClientToServerResponse.ErrorType;
import com.google.personalization.chrome.cosmosync.server.syncproto.Sync.CommitResponse;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Jobs 5 to 8: failures end the sync with the right counter; the server's batch size command,
 * the feed subscription and the event log. Where the sync server stand-in cannot produce a case,
 * the test's own server answers what the test builds.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncFailuresTest extends SyncHarness {
  /**
   * Null until a test calls answer; each call to answer replaces the previous server.
   */
  private HttpServer mTestServer;

  /** A sign-in whose prompt the user cancels. */
  @Implements(AccountManager.class)
  public static class CancelledSignIn extends ShadowAccountManager {
    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String type, boolean notify) {
      // Fixing E as RuntimeException lets the checked OperationCanceledException leave a method
      // that does not declare it.
      return CancelledSignIn.<RuntimeException>raise(new OperationCanceledException("cancelled"));
    }

    /** Throws the checked exception that AccountManager declares but this shadow cannot. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> String raise(Exception e) throws E {
      // The cast to E is erased, so nothing is checked at run time and the exception is thrown as
      // it is.
      throw (E) e;
    }
  }

  @After
  public void stopTestServer() {
    // Null when the test never called answer.
    if (mTestServer != null) {
      mTestServer.stop(0);
    }
  }

  /** Points the client at the test's own server, which answers with the given status and body. */
  private void answer(int status, Function<Sync.ClientToServerMessage, Sync.ClientToServerResponse>
      answers) throws Exception {
    // Stopping any earlier server first keeps a single server per test, each on a new port.
    stopTestServer();
    // Port 0 lets the system pick a free port, which is read back below to build the base URL.
    mTestServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    mTestServer.createContext("/", exchange -> {
      // The request is parsed so that each reply can depend on whether it is a GetUpdates or a
      // Commit message.
      final byte[] body =
          answers.apply(Sync.ClientToServerMessage.parseFrom(exchange.getRequestBody()))
              .toByteArray();
      // The status is fixed for the server's whole life, so a 500 server fails every request,
      // whatever the body.
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    mTestServer.start();
    System.setProperty("googlehttpclient.base",
        "http://127.0.0.1:" + mTestServer.getAddress().getPort());
  }

  /**
   * Builds a plain update answer: no entries, nothing remaining and one progress marker. Callers
   * add a commit part or a client command on top.
   */
  private static Sync.ClientToServerResponse.Builder noUpdates() {
    return Sync.ClientToServerResponse.newBuilder().setGetUpdates(
        Sync.GetUpdatesResponse.newBuilder().setChangesRemaining(0).addNewProgressMarker(
            Sync.DataTypeProgressMarker.newBuilder().setDataTypeId(32904)
                .setToken(ByteString.copyFromUtf8("4"))));
  }

  /** Answers updates with none, and each commit with the given answers, one per entry sent. */
  private void answerCommits(CommitResponse.ResponseType... types) throws Exception {
    // Updates get noUpdates. A commit gets one entry response per given type, in order, with ids
    // r1, r2 and so on and version 1, however many entries were sent.
    answer(200, m -> {
      if (m.getMessageContents() != Sync.ClientToServerMessage.Contents.COMMIT) {
        return noUpdates().build();
      }
      final CommitResponse.Builder commit = CommitResponse.newBuilder();
      for (CommitResponse.ResponseType type : types) {
        commit.addEntryresponseBuilder().setResponseType(type)
            .setIdString("r" + commit.getEntryresponseCount()).setVersion(1);
      }
      return noUpdates().setCommit(commit).build();
    });
  }

  /**
   * Only these three counters are compared, so changes in the other stats do not affect the tests.
   */
  private static String counters(SyncResult result) {
    final SyncStats s = result.stats;
    return "auth" + s.numAuthExceptions + " io" + s.numIoExceptions + " parse" + s.numParseExceptions;
  }

  @Test
  public void httpFailures_401InvalidatesTokenOtherStatusAndNoNetworkAreIo() throws Exception {
    // With a token the server refuses, the sync must count one auth failure and invalidate the
    // cached token, so peekAuthToken then returns null.
    AccountManager.get(mContext).setAuthToken(ACCOUNT, "chromiumsync", "wrong");
    assertEquals("auth1 io0 parse0", counters(sync()));
    assertNull(AccountManager.get(mContext).peekAuthToken(ACCOUNT, "chromiumsync"));

    AccountManager.get(mContext).setAuthToken(ACCOUNT, "chromiumsync", TOKEN);
    // Any status other than 200 counts as an io failure.
    answer(500, m -> Sync.ClientToServerResponse.getDefaultInstance());
    assertEquals("auth0 io1 parse0", counters(sync()));

    // Binding a socket and closing it leaves a port with nothing listening, so the connection is
    // refused, which also counts as io.
    final int closedPort;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    System.setProperty("googlehttpclient.base", "http://127.0.0.1:" + closedPort);
    assertEquals("auth0 io1 parse0", counters(sync()));
  }

  @Test
  @Config(shadows = CancelledSignIn.class)
  public void cancelledSignIn_isAnAuthFailure() throws Exception {
    assertEquals("auth1 io0 parse0", counters(sync()));
  }

  @Test
  public void serverErrorCodes_onUpdatesAndCommits() throws Exception {
    // The first sync brings the bookmark bar; the added page then gives each commit case something
    // to send.
    sync();
    add("Page", "http://example.com/", localId("bookmark_bar"));
    // Each code is tried twice, once on a GetUpdates reply and once on a Commit reply, and must
    // give the same counters both times.
    final String[][] cases = {
        {"AUTH_EXPIRED", "auth1 io0 parse0"}, {"AUTH_INVALID", "auth1 io0 parse0"},
        {"ACCESS_DENIED", "auth1 io0 parse0"}, {"NOT_MY_BIRTHDAY", "auth0 io0 parse1"},
        {"USER_NOT_ACTIVATED", "auth0 io0 parse1"}, {"THROTTLED", "auth0 io1 parse0"}};
    for (String[] c : cases) {
      final ErrorType code = ErrorType.valueOf(c[0]);
      answer(200, m -> Sync.ClientToServerResponse.newBuilder().setErrorCode(code).build());
      assertEquals("updates " + code, c[1], counters(sync()));
      // Updates succeed here, so the sync reaches its commit, and that commit gets the error code.
      answer(200, m -> m.getMessageContents() == Sync.ClientToServerMessage.Contents.COMMIT
          ? Sync.ClientToServerResponse.newBuilder().setErrorCode(code).build()
          : noUpdates().build());
      assertEquals("commit " + code, c[1], counters(sync()));
    }
  }

  @Test
  public void migrationDone_purgesAccountDataAndIsIo() throws Exception {
    sync();
    answer(200, m -> Sync.ClientToServerResponse.newBuilder()
        .setErrorCode(ErrorType.MIGRATION_DONE).build());

    assertEquals("auth0 io1 parse0", counters(sync()));

    // After the purge, both the bar row and the stored state are gone.
    assertNull(row("bookmark_bar", "_id"));
    assertNull(storedState());
  }

  @Test
  public void commitAnswers_failTheSyncAndKeepThePageSuccesses() throws Exception {
    sync();
    final long bar = localId("bookmark_bar");
    // Each case sends two pages in one commit: the server accepts the first and gives the second
    // the tested type. CONFLICT, RETRY and TRANSIENT_ERROR count as io; INVALID_MESSAGE and
    // OVER_QUOTA count as parse.
    final String[][] cases = {
        {"CONFLICT", "auth0 io1 parse0"}, {"RETRY", "auth0 io1 parse0"},
        {"TRANSIENT_ERROR", "auth0 io1 parse0"}, {"INVALID_MESSAGE", "auth0 io0 parse1"},
        {"OVER_QUOTA", "auth0 io0 parse1"}};
    for (String[] c : cases) {
      add("Sent " + c[0], "http://example.com/ok", bar);
      add("Refused " + c[0], "http://example.com/no", bar);
      answerCommits(CommitResponse.ResponseType.SUCCESS, CommitResponse.ResponseType.valueOf(c[0]));

      assertEquals(c[0], c[1], counters(sync()));

      // The accepted row is clean and the refused one is still dirty, so successes in a failed
      // commit are kept.
      assertEquals("0", row("Sent " + c[0], "dirty")[0]);
      assertEquals("1", row("Refused " + c[0], "dirty")[0]);
      // Clears every dirty flag, so the next case commits only its own two rows.
      final ContentValues clean = new ContentValues();
      clean.put("dirty", 0);
      mContext.getContentResolver().update(BookmarksSyncAdapter.BOOKMARKS_URI_FOR_WRITE, clean,
          null, null);
    }
    // Two entries are sent but only one answer comes back; a reply that short counts as a parse
    // failure.
    add("One", "http://example.com/1", bar);
    add("Two", "http://example.com/2", bar);
    answerCommits(CommitResponse.ResponseType.SUCCESS);
    assertEquals("auth0 io0 parse1", counters(sync()));
  }

  @Test
  public void repeatedRemoteId_isIoAndKeepsTheStoredToken() throws Exception {
    sync();
    final byte[] stored = storedState();
    // The same entity comes twice in one update page, along with a new progress marker. The sync
    // must fail as io and leave the stored state byte for byte as it was, so the new marker is not
    // saved.
    final Sync.SyncEntity twice = Sync.SyncEntity.newBuilder().setIdString("x1")
        .setParentIdString("s3").setVersion(9).setName("Twice").setServerDefinedUniqueTag("t")
        .build();
    answer(200, m -> noUpdates().setGetUpdates(Sync.GetUpdatesResponse.newBuilder()
        .setChangesRemaining(0).addEntries(twice).addEntries(twice).addNewProgressMarker(
            Sync.DataTypeProgressMarker.newBuilder().setDataTypeId(32904)
                .setToken(ByteString.copyFromUtf8("99")))).build());

    assertEquals("auth0 io1 parse0", counters(sync()));

    assertArrayEquals(stored, storedState());
  }

  @Test
  public void commitBatchSizeCommand_isFollowedCappedAndTooSmallIgnored() throws Exception {
    sync();
    final long bar = localId("bookmark_bar");
    final List<Integer> pages = new ArrayList<>();
    // Each case is {commanded size, rows to add, expected page sizes...}. A command of 5 splits 12
    // rows into 5, 5 and 2. A command of 3 is ignored, so 6 rows still go as 5 and 1. A command of
    // 250 is capped at 100, so 101 rows go as 100 and 1.
    final int[][] cases = {{5, 12, 5, 5, 2}, {3, 6, 5, 1}, {250, 101, 100, 1}};
    for (int[] c : cases) {
      pages.clear();
      for (int i = 0; i < c[1]; i++) {
        add("Page " + c[0] + "/" + i, "http://example.com/" + i, bar);
      }
      // Every update reply carries the command, so it is in force before the commit pages go out;
      // the entry count of each commit page is recorded.
      answer(200, m -> {
        if (m.getMessageContents() != Sync.ClientToServerMessage.Contents.COMMIT) {
          return noUpdates().setClientCommand(
              Sync.ClientCommand.newBuilder().setMaxCommitBatchSize(c[0])).build();
        }
        pages.add(m.getCommit().getEntriesCount());
        final CommitResponse.Builder commit = CommitResponse.newBuilder();
        for (Sync.SyncEntity e : m.getCommit().getEntriesList()) {
          // Each id is r plus the sent id, so every committed entry gets its own server id.
          commit.addEntryresponseBuilder().setResponseType(CommitResponse.ResponseType.SUCCESS)
              .setIdString("r" + e.getIdString()).setVersion(1);
        }
        return noUpdates().setCommit(commit).build();
      });

      sync();

      final List<Integer> expected = new ArrayList<>();
      // The expected page sizes start at index 2 of each case.
      for (int i = 2; i < c.length; i++) {
        expected.add(c[i]);
      }
      assertEquals("command " + c[0], expected, pages);
    }
  }

  @Test
  public void afterSync_accountHasExactlyTheBookmarksFeed() throws Exception {
    // A leftover feed row for this account under the browser authority; after the sync, the
    // account must have only the bookmarks feed, so this row must not survive as it is.
    final ContentValues stale = new ContentValues();
    stale.put("_sync_account", ACCOUNT.name);
    stale.put("_sync_account_type", ACCOUNT.type);
    stale.put("feed", "stale");
    stale.put("authority", BrowserContract.AUTHORITY);
    mContext.getContentResolver().insert(SubscribedFeeds.Feeds.CONTENT_URI, stale);

    sync();

    try (Cursor c = mContext.getContentResolver().query(SubscribedFeeds.Feeds.CONTENT_URI,
        new String[] {"feed", "service", "authority"}, "_sync_account=?",
        new String[] {ACCOUNT.name}, null)) {
      assertEquals(1, c.getCount());
      c.moveToFirst();
      assertEquals(Arrays.asList("bookmarks", "chromiumsync", BrowserContract.AUTHORITY),
          Arrays.asList(c.getString(0), c.getString(1), c.getString(2)));
    }
  }

  @Test
  public void eachSync_writesItsDetailsToTheEventLog() throws Exception {
    final SyncResult result = sync();

    final List<EventLog.Event> events = new ArrayList<>();
    // Reads the events logged with tag 203001. The test expects exactly one event for the sync,
    // holding the authority, two Long values, and "n4" followed by the result's debug string.
    EventLog.readEvents(new int[] {203001}, events);
    assertEquals(1, events.size());
    final Object[] data = (Object[]) events.get(0).getData();
    assertEquals(BrowserContract.AUTHORITY, data[0]);
    assertEquals(Long.class, data[1].getClass());
    assertEquals(Long.class, data[2].getClass());
    assertEquals("n4" + result.toDebugString(), data[3]);
  }
}
