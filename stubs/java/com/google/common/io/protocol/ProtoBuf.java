// Stand-in for the small ProtoBuf record library: a tagged binary record of longs, strings and
// bytes in the protocol buffer wire format, encoded through protobuf-java.
package com.google.common.io.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class ProtoBuf {
  private final Map<Integer, Object> mValues = new TreeMap<>();

  public ProtoBuf(ProtoBufType type) {
  }

  /** Reads the fields of data; throws IOException when data is not a valid record. */
  public void parse(byte[] data) throws IOException {
    CodedInputStream in = CodedInputStream.newInstance(data);
    for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
      int field = WireFormat.getTagFieldNumber(tag);
      switch (WireFormat.getTagWireType(tag)) {
        case WireFormat.WIRETYPE_VARINT:
          mValues.put(field, in.readInt64());
          break;
        case WireFormat.WIRETYPE_LENGTH_DELIMITED:
          mValues.put(field, in.readBytes());
          break;
        default:
          // This stub refuses fixed 32-bit, fixed 64-bit and group fields, which the protocol
          // buffer wire format defines.
          throw new InvalidProtocolBufferException("Unexpected wire type " + tag);
      }
    }
  }

  public byte[] toByteArray() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    CodedOutputStream out = CodedOutputStream.newInstance(bytes);
    for (Map.Entry<Integer, Object> e : mValues.entrySet()) {
      if (e.getValue() instanceof Long) {
        out.writeInt64(e.getKey(), (Long) e.getValue());
      } else {
        out.writeBytes(e.getKey(), (ByteString) e.getValue());
      }
    }
    out.flush();
    return bytes.toByteArray();
  }

  public boolean has(int tag) {
    return mValues.containsKey(tag);
  }

  public long getLong(int tag) {
    return (Long) mValues.get(tag);
  }

  public String getString(int tag) {
    return ((ByteString) mValues.get(tag)).toStringUtf8();
  }

  public byte[] getBytes(int tag) {
    return ((ByteString) mValues.get(tag)).toByteArray();
  }

  public void addLong(int tag, long value) {
    // Each add here replaces the field's earlier value, while the real ProtoBuf's add appends to a
    // repeated field.
    mValues.put(tag, value);
  }

  public void addString(int tag, String value) {
    mValues.put(tag, ByteString.copyFromUtf8(value));
  }

  public void addBytes(int tag, byte[] value) {
    mValues.put(tag, ByteString.copyFrom(value));
  }
}
