package com.google.chrome.bookmarks.sync.api;

/**
 * The server answered with an HTTP status other than 200.
 */
public class ChromeHttpException extends Exception {
  private static final long serialVersionUID = 1L;
  private final int mStatusCode;

  public ChromeHttpException(String message, int statusCode) {
    super(message);
    mStatusCode = statusCode;
  }

  public int getStatusCode() {
    return mStatusCode;
  }
}
