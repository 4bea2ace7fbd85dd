// Stand-in for Google Services Framework's subscribed-feeds provider (SubscribedFeeds.Feeds):
// one in-memory table of the feeds that accounts are subscribed to, with query, insert and
// delete by id.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SubscribedFeedsProvider extends ContentProvider {
  private SQLiteDatabase mDb;

  @Override
  public boolean onCreate() {
    mDb = SQLiteDatabase.create(null);
    mDb.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_account TEXT,"
        + " _sync_account_type TEXT, feed TEXT, service TEXT, authority TEXT)");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return mDb.query("feeds", projection, selection, selectionArgs, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, mDb.insertOrThrow("feeds", null, values));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // This stub ignores the selection and deletes only the row whose id ends the URI, unlike the
    // ContentProvider contract.
    return mDb.delete("feeds", "_id=?", new String[] {uri.getLastPathSegment()});
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
