/*
 * A contract for reading data tied to a microsecond timestamp from a ByteReader.
 */
package util;

/** Takes the data in buffer that belongs at timeUs. */
public interface BufferConsumer {
  void consume(long timeUs, ByteReader buffer);
}
