// Stand-in for Google's LoggingThreadedSyncAdapter: a threaded sync adapter that reports, after
// each sync, the bytes this process sent and received during it.
package com.google.android.common;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Process;

public abstract class LoggingThreadedSyncAdapter extends AbstractThreadedSyncAdapter {
  public LoggingThreadedSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  public abstract void onPerformLoggedSync(Account account, Bundle extras, String authority,
      ContentProviderClient provider, SyncResult syncResult);

  protected abstract void onLogSyncDetails(long upBytes, long downBytes, SyncResult result);

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority,
      ContentProviderClient provider, SyncResult syncResult) {
    final int uid = Process.myUid();
    final long up = TrafficStats.getUidTxBytes(uid);
    final long down = TrafficStats.getUidRxBytes(uid);
    try {
      onPerformLoggedSync(account, extras, authority, provider, syncResult);
    } finally {
      onLogSyncDetails(TrafficStats.getUidTxBytes(uid) - up,
          TrafficStats.getUidRxBytes(uid) - down, syncResult);
    }
  }
}
