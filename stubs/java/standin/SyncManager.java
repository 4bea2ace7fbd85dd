// Stand-in for Android's sync manager, the host's part of a sync: it finds this package's sync
// adapter as Android does (the service answering android.content.SyncAdapter, and the authority
// and account type of its meta-data), binds it under Robolectric, starts syncs through its binder
// as the system and waits for each result.
package standin;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Process;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.xmlpull.v1.XmlPullParser;

public class SyncManager {
  private static final String SYNC_ADAPTER = "android.content.SyncAdapter";
  private static final String ANDROID = "http://schemas.android.com/apk/res/android";
  private final String mAuthority;
  private final String mAccountType;
  private final ISyncAdapter mSyncAdapter;

  public SyncManager(Context context) throws Exception {
    final Intent intent = new Intent(SYNC_ADAPTER).setPackage(context.getPackageName());
    final PackageManager pm = context.getPackageManager();
    final ServiceInfo service =
        pm.queryIntentServices(intent, PackageManager.GET_META_DATA).get(0).serviceInfo;
    final XmlResourceParser xml = service.loadXmlMetaData(pm, SYNC_ADAPTER);
    while (xml.next() != XmlPullParser.START_TAG) {
    }
    mAuthority = xml.getAttributeValue(ANDROID, "contentAuthority");
    mAccountType = xml.getAttributeValue(ANDROID, "accountType");
    xml.close();
    final Service adapterService = Robolectric.buildService(
        Class.forName(service.name).asSubclass(Service.class), intent).create().get();
    mSyncAdapter = ISyncAdapter.Stub.asInterface(adapterService.onBind(intent));
  }

  /**
   * Runs one sync of the account with the given extras and returns its result.
   */
  public SyncResult sync(Account account, Bundle extras) throws Exception {
    if (!account.type.equals(mAccountType)) {
      throw new IllegalArgumentException("No sync adapter for accounts of type " + account.type);
    }
    final SyncResult[] result = new SyncResult[1];
    do {
      final CountDownLatch finished = new CountDownLatch(1);
      final ISyncContext syncContext = new ISyncContext.Stub() {
        @Override
        public void sendHeartbeat() {
        }

        @Override
        public void onFinished(SyncResult syncResult) {
          result[0] = syncResult;
          finished.countDown();
        }
      };
      ShadowBinder.setCallingUid(Process.SYSTEM_UID);
      mSyncAdapter.startSync(syncContext, mAuthority, account, extras);
      if (!finished.await(60, TimeUnit.SECONDS)) {
        throw new IllegalStateException("The sync did not finish");
      }
      // As Android does, a sync that meets the account's previous one still ending runs again.
      Thread.sleep(result[0].syncAlreadyInProgress ? 10 : 0);
    } while (result[0].syncAlreadyInProgress);
    return result[0];
  }
}
