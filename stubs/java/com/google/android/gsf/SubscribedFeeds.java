// Stand-in for Google Services Framework's SubscribedFeeds contract: the URI of the
// subscribed-feeds provider, whose own stand-in is standin.SubscribedFeedsProvider.
package com.google.android.gsf;

import android.net.Uri;

public class SubscribedFeeds {
  public static final String AUTHORITY = "subscribedfeeds";

  public static class Feeds {
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feeds");
  }
}
