// Stand-in for the bookmark sync server: an HTTP server on 127.0.0.1 that answers each POSTed
// ClientToServerMessage with a ClientToServerResponse, keeping its entities in memory. It starts
// with the permanent folders, has a store birthday of its own, and prints one line per request.
// Start it alone with: mvn -q compile exec:java -Dexec.args="PORT TOKEN [MAX_COMMIT_BATCH_SIZE]"
package standin;

import android.provider.BrowserContract.ChromeSyncColumns;

import com.google.personalization.chrome.cosmosync.server.syncproto.Bookmarks;
import com.google.personalization.chrome.cosmosync.server.syncproto.Sync;
import com.google.personalization.chrome.cosmosync.server.syncproto.Sync.ClientToServerResponse;
import com.google.personalization.chrome.cosmosync.server.syncproto.Sync.CommitResponse;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SyncServer {
  private static final int BOOKMARK_DATA_TYPE_ID = 32904;
  private final HttpServer mServer;
  private final String mToken;
  private final Integer mMaxCommitBatchSize;
  private final String mBirthday = "birthday-" + System.currentTimeMillis();
  private final Map<String, Sync.SyncEntity> mEntities = new HashMap<>();
  /** The ids of each parent's children that are not deleted, in order. */
  private final Map<String, List<String>> mChildren = new HashMap<>();
  private long mVersion = 0;
  private int mLastId = 0;

  /**
   * Starts the server on the port (0: any free one); requests must carry the token, and updates
   * carry a command with maxCommitBatchSize unless it is null.
   */
  public SyncServer(int port, String token, Integer maxCommitBatchSize) throws IOException {
    mToken = token;
    mMaxCommitBatchSize = maxCommitBatchSize;
    final String root = addPermanentFolder(ChromeSyncColumns.FOLDER_NAME_ROOT, "0");
    final String bookmarks = addPermanentFolder(ChromeSyncColumns.FOLDER_NAME_BOOKMARKS, root);
    addPermanentFolder(ChromeSyncColumns.FOLDER_NAME_BOOKMARKS_BAR, bookmarks);
    addPermanentFolder(ChromeSyncColumns.FOLDER_NAME_OTHER_BOOKMARKS, bookmarks);
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", this::handle);
    mServer.start();
  }

  public static void main(String[] args) throws IOException {
    final SyncServer server = new SyncServer(Integer.parseInt(args[0]), args[1],
        args.length > 2 ? Integer.valueOf(args[2]) : null);
    System.out.println("Sync server listening on http://127.0.0.1:" + server.getPort());
  }

  public int getPort() {
    return mServer.getAddress().getPort();
  }

  public void stop() {
    mServer.stop(0);
  }

  private String addPermanentFolder(String tag, String parent) {
    final String id = "s" + ++mLastId;
    mEntities.put(id, Sync.SyncEntity.newBuilder().setIdString(id).setParentIdString(parent)
        .setName(tag).setNonUniqueName(tag).setServerDefinedUniqueTag(tag).setFolder(true)
        .setVersion(++mVersion).build());
    mChildren.computeIfAbsent(parent, k -> new ArrayList<>()).add(id);
    return id;
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    if (!("GoogleLogin auth=" + mToken).equals(
        exchange.getRequestHeaders().getFirst("Authorization"))) {
      System.out.println("Refused: HTTP 401");
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
      return;
    }
    final ExtensionRegistry registry = ExtensionRegistry.newInstance();
    registry.add(Bookmarks.bookmark);
    final Sync.ClientToServerMessage message =
        Sync.ClientToServerMessage.parseFrom(exchange.getRequestBody(), registry);
    final ClientToServerResponse.Builder response =
        ClientToServerResponse.newBuilder().setStoreBirthday(mBirthday);
    int in = 0;
    int out = 0;
    if (message.hasStoreBirthday() && !message.getStoreBirthday().equals(mBirthday)) {
      response.setErrorCode(ClientToServerResponse.ErrorType.NOT_MY_BIRTHDAY);
    } else if (message.getMessageContents() == Sync.ClientToServerMessage.Contents.COMMIT) {
      in = message.getCommit().getEntriesCount();
      response.setCommit(commit(message.getCommit()));
    } else {
      final Sync.GetUpdatesResponse updates = getUpdates(message.getGetUpdates());
      out = updates.getEntriesCount();
      response.setGetUpdates(updates);
      if (mMaxCommitBatchSize != null) {
        response.setClientCommand(
            Sync.ClientCommand.newBuilder().setMaxCommitBatchSize(mMaxCommitBatchSize));
      }
    }
    System.out.println(message.getMessageContents() + " " + response.getErrorCode() + ": "
        + in + " entries in, " + out + " entries out");
    final byte[] body = response.build().toByteArray();
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private CommitResponse commit(Sync.CommitMessage commit) {
    final CommitResponse.Builder response = CommitResponse.newBuilder();
    // The server ids of the entries that this request creates, by the ids the client sent.
    final Map<String, String> newIds = new HashMap<>();
    for (Sync.SyncEntity entry : commit.getEntriesList()) {
      final Sync.SyncEntity stored = mEntities.get(entry.getIdString());
      final Sync.SyncEntity.Builder entity;
      int oldPosition = -1;
      if (stored == null && entry.getVersion() == 0) {
        entity = entry.toBuilder().setIdString("s" + ++mLastId)
            .setOriginatorCacheGuid(commit.getCacheGuid())
            .setOriginatorClientItemId(entry.getIdString());
        newIds.put(entry.getIdString(), entity.getIdString());
      } else if (stored == null || stored.getVersion() != entry.getVersion()) {
        response.addEntryresponseBuilder().setResponseType(CommitResponse.ResponseType.CONFLICT);
        continue;
      } else {
        entity = stored.toBuilder().mergeFrom(entry);
        final List<String> oldSiblings = mChildren.get(stored.getParentIdString());
        oldPosition = oldSiblings.indexOf(stored.getIdString());
        oldSiblings.remove(stored.getIdString());
      }
      final String id = entity.getIdString();
      final String parent = newIds.getOrDefault(entity.getParentIdString(), entity.getParentIdString());
      final String after = newIds.getOrDefault(entry.getInsertAfterItemId(), entry.getInsertAfterItemId());
      final List<String> siblings = mChildren.computeIfAbsent(parent, k -> new ArrayList<>());
      final CommitResponse.EntryResponse.Builder answer = response.addEntryresponseBuilder()
          .setResponseType(CommitResponse.ResponseType.SUCCESS).setIdString(id)
          .setParentIdString(parent).setVersion(++mVersion);
      if (!entity.getDeleted()) {
        int position = siblings.size();
        if (entry.hasInsertAfterItemId() && (after.isEmpty() || siblings.contains(after))) {
          position = siblings.indexOf(after) + 1;
        } else if (oldPosition >= 0 && stored.getParentIdString().equals(parent)) {
          position = Math.min(oldPosition, siblings.size());
        }
        siblings.add(position, id);
        answer.setPositionInParent(position);
      }
      mEntities.put(id, entity.setParentIdString(parent).clearInsertAfterItemId()
          .setVersion(mVersion).build());
    }
    return response.build();
  }

  private Sync.GetUpdatesResponse getUpdates(Sync.GetUpdatesMessage request) {
    // Only the first progress marker is read, and its data type is ignored. Its token is taken as
    // the decimal version of the last entity sent before. The real server keeps a marker for each
    // requested data type, and its tokens mean nothing to the client.
    final long from = request.getFromProgressMarkerCount() > 0
        && request.getFromProgressMarker(0).hasToken()
        ? Long.parseLong(request.getFromProgressMarker(0).getToken().toStringUtf8()) : 0;
    // Every stored entity newer than the marker is returned, whatever data types the request asks
    // for, tombstones included. The real server returns only entities of the requested types.
    final List<Sync.SyncEntity> newer = mEntities.values().stream()
        .filter(e -> e.getVersion() > from)
        .sorted(Comparator.comparingLong(Sync.SyncEntity::getVersion))
        .collect(Collectors.toList());
    final int count = Math.min(newer.size(), request.getBatchSize());
    final Sync.GetUpdatesResponse.Builder response = Sync.GetUpdatesResponse.newBuilder()
        .setChangesRemaining(newer.size() - count);
    for (Sync.SyncEntity entity : newer.subList(0, count)) {
      final int position = mChildren.get(entity.getParentIdString()).indexOf(entity.getIdString());
      response.addEntries(position < 0 ? entity : entity.toBuilder().setPositionInParent(position).build());
    }
    final long last = count == 0 ? from : newer.get(count - 1).getVersion();
    response.addNewProgressMarker(Sync.DataTypeProgressMarker.newBuilder()
        .setDataTypeId(BOOKMARK_DATA_TYPE_ID).setToken(ByteString.copyFromUtf8(Long.toString(last))));
    return response.build();
  }
}
