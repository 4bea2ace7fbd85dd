// Stand-in for Google Services Framework's Gservices, the settings that a server pushes: each key
// is read from the Java system property of the same name, else the default applies.
package com.google.android.gsf;

import android.content.ContentResolver;

public class Gservices {
  public static boolean getBoolean(ContentResolver resolver, String key, boolean defaultValue) {
    final String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static int getInt(ContentResolver resolver, String key, int defaultValue) {
    final String value = System.getProperty(key);
    return value == null ? defaultValue : Integer.parseInt(value);
  }
}
