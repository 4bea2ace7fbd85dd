/*
 * Runs a sync round on one simulated device: it registers the account and token, installs the
 * browser and feeds providers, runs an initializing sync, and then runs a normal sync if that left
 * the account syncable. It then applies the edits from the edits property and syncs again. Last,
 * it prints every row of the account, deleted ones included. Edits find rows by title and add
 * under the row whose sync3 is bookmark_bar, so they depend on an earlier sync having brought that
 * row.
 */
package com.google.android.syncadapters.bookmarks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BrowserContract;

import com.google.android.gsf.SubscribedFeeds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BrowserProvider;
import standin.SubscribedFeedsProvider;
import standin.SyncManager;

/**
 * The example: one device of one com.google account, under Robolectric, syncing with the sync
 * server stand-in; it applies the browser edits given in -Dedits, syncs and prints the account's
 * bookmarks. Not run by the test command; the README shows how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksExample {
  /**
   * Serves as both the query projection and the printed header, and rows are read by index, so the
   * header and the values stay aligned in this order.
   */
  static final String[] COLUMNS =
      {"_id", "title", "url", "folder", "parent", "sourceid", "sync2", "dirty", "deleted"};

  /**
   * Sets up this device: the account with its auth token, and the two providers' stand-ins.
   */
  static Context setUpDevice(Account account, String token) {
    final Context context = RuntimeEnvironment.getApplication();
    AccountManager.get(context).addAccountExplicitly(account, null, null);
    // Caches the token under the chromiumsync type, so a later request for a token of that type
    // finds it without a sign-in prompt.
    AccountManager.get(context).setAuthToken(account, "chromiumsync", token);
    Robolectric.setupContentProvider(BrowserProvider.class, BrowserContract.AUTHORITY);
    Robolectric.setupContentProvider(SubscribedFeedsProvider.class, SubscribedFeeds.AUTHORITY);
    return context;
  }

  /**
   * Adds a bookmark, or a folder when url is null, as the browser app does; returns its id.
   */
  static long add(Context context, Account account, String title, String url, long parent) {
    final ContentValues values = new ContentValues();
    values.put("title", title);
    values.put("url", url);
    values.put("folder", url == null ? 1 : 0);
    values.put("parent", parent);
    // The account name and type are stored on each row, and find filters on both, so rows of other
    // accounts never match.
    values.put("account_name", account.name);
    values.put("account_type", account.type);
    return ContentUris.parseId(
        context.getContentResolver().insert(BrowserContract.Bookmarks.CONTENT_URI, values));
  }

  /**
   * Returns the id of the account's row whose column has that value, or null.
   */
  static Long find(Context context, Account account, String column, String value) {
    try (Cursor c = context.getContentResolver().query(BrowserContract.Bookmarks.CONTENT_URI,
        new String[] {"_id"}, column + "=? AND account_name=? AND account_type=?",
        new String[] {value, account.name, account.type}, null)) {
      // Only the first match counts; titles need not be unique, so a repeated title picks
      // whichever row the provider returns first.
      return c.moveToFirst() ? c.getLong(0) : null;
    }
  }

  private static void print(String label, SyncResult result) {
    System.out.println(label + ": " + result);
  }

  /**
   * Applies one edit: add:TITLE=URL, folder:TITLE, rename:OLD=NEW or delete:TITLE.
   */
  private static void apply(Context context, Account account, String edit) {
    final String[] parts = edit.split(":", 2);
    final String[] args = (parts.length > 1 ? parts[1] : "").split("=", 2);
    final Long bar = find(context, account, "sync3", "bookmark_bar");
    final Long id = find(context, account, "title", args[0]);
    final ContentValues values = new ContentValues();
    // The bar check comes first, so an add or folder edit never passes a null bar to add, whose
    // long parameter would fail to unbox it.
    if ((parts[0].equals("add") || parts[0].equals("folder")) && bar == null) {
      System.out.println("No bookmarks bar to add to: the first sync did not bring it.");
    } else if (parts[0].equals("add") && args.length == 2) {
      add(context, account, args[0], args[1], bar);
    } else if (parts[0].equals("folder") && !args[0].isEmpty()) {
      add(context, account, args[0], null, bar);
    } else if ((parts[0].equals("rename") && args.length == 2 || parts[0].equals("delete"))
        && id == null) {
      // Reached when a rename or delete names a title with no row, which keeps the update and
      // delete branches below from unboxing a null id.
      System.out.println("No bookmark titled \"" + args[0] + "\": " + edit);
    } else if (parts[0].equals("rename") && args.length == 2) {
      values.put("title", args[1]);
      context.getContentResolver().update(
          ContentUris.withAppendedId(BrowserContract.Bookmarks.CONTENT_URI, id), values, null, null);
    } else if (parts[0].equals("delete")) {
      context.getContentResolver().delete(
          ContentUris.withAppendedId(BrowserContract.Bookmarks.CONTENT_URI, id), null, null);
    } else {
      // Also reached by a rename without "=", an add without a URL, or a folder with an empty
      // title.
      System.out.println("Unknown edit (use add:TITLE=URL, folder:TITLE, rename:OLD=NEW,"
          + " delete:TITLE): " + edit);
    }
  }

  @Test
  public void run() throws Exception {
    // The account here, and the server address, token and edits below, each come from a system
    // property with a default.
    final Account account =
        new Account(System.getProperty("account", "user@example.com"), "com.google");
    // Set only when absent, so an address given with -Dgooglehttpclient.base is kept; otherwise
    // local port 8080 is used.
    if (System.getProperty("googlehttpclient.base") == null) {
      System.setProperty("googlehttpclient.base", "http://127.0.0.1:8080");
    }
    final Context context = setUpDevice(account, System.getProperty("token", "secret"));
    final SyncManager syncManager = new SyncManager(context);
    BrowserContract.Settings.setSyncEnabled(context, true);
    // The first sync carries the initialize extra; a normal sync follows only if that sync left
    // the account syncable for the browser authority.
    final Bundle initialize = new Bundle();
    initialize.putBoolean("initialize", true);
    print("initialize", syncManager.sync(account, initialize));
    if (ContentResolver.getIsSyncable(account, BrowserContract.AUTHORITY) > 0) {
      print("sync", syncManager.sync(account, new Bundle()));
    }
    // Edits are separated by semicolons; empty pieces, such as the one from an unset property or a
    // trailing semicolon, are skipped.
    for (String edit : System.getProperty("edits", "").split(";")) {
      if (!edit.isEmpty()) {
        apply(context, account, edit);
      }
    }
    // Runs after the edits, so they are part of this sync.
    print("sync", syncManager.sync(account, new Bundle()));

    // The show_deleted parameter asks the provider to include rows marked deleted; rows are
    // ordered by _id.
    try (Cursor c = context.getContentResolver().query(
        BrowserContract.Bookmarks.CONTENT_URI.buildUpon()
            .appendQueryParameter("show_deleted", "true").build(),
        COLUMNS, "account_name=?", new String[] {account.name}, "_id")) {
      System.out.println(String.join(" | ", COLUMNS));
      while (c.moveToNext()) {
        final String[] row = new String[COLUMNS.length];
        for (int i = 0; i < row.length; i++) {
          // Each column is read as a string, so a null value prints as "null" through String.join.
          row[i] = c.getString(i);
        }
        System.out.println(String.join(" | ", row));
      }
    }
  }
}
