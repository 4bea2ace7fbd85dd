// Stand-in for the browser app's bookmarks provider (authority com.android.browser): the
// bookmarks, syncstate and settings tables of one device, in an in-memory SQLite database.
// A write without caller_is_syncadapter=true is the user's own change: it marks the row dirty
// and raises its version, and its delete only marks the row deleted. A query hides deleted rows
// unless show_deleted=true.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BrowserContract;

public class BrowserProvider extends ContentProvider {
  private static final int BOOKMARKS = 1;
  private static final int BOOKMARKS_ID = 2;
  private static final int SYNCSTATE = 3;
  private static final int SETTINGS = 4;
  private static final String[] TABLES = {null, "bookmarks", "bookmarks", "syncstate", "settings"};
  private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    MATCHER.addURI(BrowserContract.AUTHORITY, "bookmarks", BOOKMARKS);
    MATCHER.addURI(BrowserContract.AUTHORITY, "bookmarks/#", BOOKMARKS_ID);
    MATCHER.addURI(BrowserContract.AUTHORITY, "syncstate", SYNCSTATE);
    MATCHER.addURI(BrowserContract.AUTHORITY, "settings", SETTINGS);
  }

  private SQLiteDatabase mDb;

  @Override
  public boolean onCreate() {
    mDb = SQLiteDatabase.create(null);
    mDb.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
        + " url TEXT, favicon BLOB, folder INTEGER NOT NULL DEFAULT 0, parent INTEGER,"
        + " position INTEGER NOT NULL DEFAULT 0, insert_after INTEGER,"
        + " version INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0,"
        + " dirty INTEGER NOT NULL DEFAULT 0, sourceid TEXT, created INTEGER, modified INTEGER,"
        + " account_name TEXT, account_type TEXT, sync1, sync2, sync3, sync4)");
    mDb.execSQL("CREATE VIEW v_bookmarks AS SELECT b.*, p.sourceid AS parent_source,"
        + " a.sourceid AS insert_after_source FROM bookmarks b"
        + " LEFT JOIN bookmarks p ON b.parent = p._id LEFT JOIN bookmarks a ON b.insert_after = a._id");
    mDb.execSQL("CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
        + " account_type TEXT, data BLOB, UNIQUE (account_name, account_type) ON CONFLICT REPLACE)");
    mDb.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY ON CONFLICT REPLACE, value)");
    return true;
  }

  private static int match(Uri uri) {
    final int match = MATCHER.match(uri);
    if (match == UriMatcher.NO_MATCH) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    return match;
  }

  private static boolean isSyncAdapter(Uri uri) {
    return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
  }

  private static String where(Uri uri, String selection) {
    return match(uri) == BOOKMARKS_ID
        ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
  }

  private static String[] whereArgs(Uri uri, String[] selectionArgs) {
    return match(uri) == BOOKMARKS_ID
        ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()})
        : selectionArgs;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    final int match = match(uri);
    String where = where(uri, selection);
    if (match <= BOOKMARKS_ID && !"true".equals(uri.getQueryParameter("show_deleted"))) {
      where = DatabaseUtils.concatenateWhere(where, "deleted=0");
    }
    return mDb.query(match <= BOOKMARKS_ID ? "v_bookmarks" : TABLES[match], projection, where,
        whereArgs(uri, selectionArgs), null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    final int match = match(uri);
    values = new ContentValues(values);
    if (match == BOOKMARKS && !isSyncAdapter(uri)) {
      values.put("dirty", 1);
    }
    final long id = mDb.insertOrThrow(TABLES[match], null, values);
    return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    final int match = match(uri);
    final String where = where(uri, selection);
    final String[] whereArgs = whereArgs(uri, selectionArgs);
    if (match <= BOOKMARKS_ID && !isSyncAdapter(uri)) {
      mDb.execSQL("UPDATE bookmarks SET version = version + 1"
          + (where == null ? "" : " WHERE " + where), whereArgs == null ? new String[0] : whereArgs);
      values = new ContentValues(values);
      values.put("dirty", 1);
    }
    // No change is reported to content observers by this stub, while the browser's real provider
    // notifies on writes.
    return mDb.update(TABLES[match], values, where, whereArgs);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    final int match = match(uri);
    if (match <= BOOKMARKS_ID && !isSyncAdapter(uri)) {
      final ContentValues deleted = new ContentValues();
      deleted.put("deleted", 1);
      return update(uri, deleted, selection, selectionArgs);
    }
    return mDb.delete(TABLES[match], where(uri, selection), whereArgs(uri, selectionArgs));
  }

  @Override
  public String getType(Uri uri) {
    // This stub gives null for every URI, while the browser's real provider returns the bookmark
    // MIME types.
    return null;
  }
}
