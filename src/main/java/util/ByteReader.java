/*
 * A cursor over a byte array: position starts at 0, and each read moves it forward.
 */
package util;

import java.util.Arrays;

/** Reads bytes in order from an array. */
public final class ByteReader {
  public final byte[] data;
  public int position;

  public ByteReader(byte[] data) {
    this.data = data;
  }

  public int bytesLeft() {
    return data.length - position;
  }

  public int readUnsignedByte() {
    return data[position++] & 0xFF;
  }

  public byte[] readBytes(int length) {
    position += length;
    // position has already been advanced, so the copied range is exactly the length bytes just
    // passed.
    return Arrays.copyOfRange(data, position - length, position);
  }
}
