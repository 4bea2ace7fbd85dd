// Stand-in for the small ProtoBuf record library's type. Its declarations are accepted and not
// kept: in this stand-in the wire type of each field tells a long from a string or bytes.
package com.google.common.io.protocol;

public class ProtoBufType {
  public ProtoBufType(String name) {
  }

  public ProtoBufType addElement(int type, int tag, Object defaultValue) {
    return this;
  }
}
