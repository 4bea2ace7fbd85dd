// Stand-in for Google's GoogleHttpClient: hands each request on to httpclient's DefaultHttpClient.
// The system property googlehttpclient.base (for example http://127.0.0.1:8080) replaces the
// scheme, host and port of every request, keeping its path and query; unset, requests go where
// the caller says.
package com.google.android.common.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class GoogleHttpClient {
  private final DefaultHttpClient mClient = new DefaultHttpClient();

  public HttpResponse execute(HttpRequestBase request) throws IOException {
    final String base = System.getProperty("googlehttpclient.base");
    if (base != null) {
      final URI uri = request.getURI();
      request.setURI(URI.create(base).resolve(uri.getRawPath()
          + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())));
    }
    return mClient.execute(request);
  }

  public void close() {
    mClient.getConnectionManager().shutdown();
  }
}
