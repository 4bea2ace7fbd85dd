// Stand-in for gdata2's AuthenticationException: the client could not tell the server who it is.
package com.google.wireless.gdata2.client;

public class AuthenticationException extends Exception {
  public AuthenticationException(String message) {
    super(message);
  }

  public AuthenticationException(String message, Throwable cause) {
    super(message, cause);
  }
}
