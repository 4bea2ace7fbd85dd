// Stand-in for the small ProtoBuf record library's type: the declared element types by tag.
package com.google.common.io.protocol;

import java.util.HashMap;
import java.util.Map;

public class ProtoBufType {
  private final String mName;
  private final Map<Integer, Integer> mTypes = new HashMap<>();

  public ProtoBufType(String name) {
    mName = name;
  }

  public ProtoBufType addElement(int type, int tag, Object defaultValue) {
    mTypes.put(tag, type);
    return this;
  }
}
