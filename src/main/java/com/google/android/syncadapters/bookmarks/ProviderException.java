package com.google.android.syncadapters.bookmarks;

/**
 * The bookmarks provider's data could not be used.
 */
public class ProviderException extends Exception {
  private static final long serialVersionUID = 1L;

  public ProviderException(Throwable cause) {
    super(cause);
  }
}
