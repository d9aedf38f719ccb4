/*
 * Parses a buffer of SEI messages. Each message's payload is read. Only a type 4 payload is passed
 * to every caption output; any other payload is read past and dropped. consumeAll repeats consume
 * until only the stop-bit byte is left.
 */
package extractor;

import java.util.List;
import java.util.function.BiConsumer;

import util.ByteReader;

/**
 * Reads SEI messages (H.264/H.265: type and size each coded as a run of 0xFF bytes plus a last
 * byte, then the payload) and hands each caption payload, a registered user data message (type 4),
 * to every output.
 */
public final class SeiReader {
  private static final int USER_DATA_REGISTERED = 4;

  /** Reads one message. */
  public static void consume(long timeUs, ByteReader buffer, List<BiConsumer<Long, byte[]>> outputs) {
    int type = readCodedValue(buffer);
    // The payload is read for every type, so the buffer always ends up at the start of the next
    // message.
    byte[] payload = buffer.readBytes(readCodedValue(buffer));
    if (type != USER_DATA_REGISTERED) return;
    for (BiConsumer<Long, byte[]> output : outputs) output.accept(timeUs, payload);
  }

  /** Reads every message, up to the last byte, which holds the RBSP stop bit. */
  public static void consumeAll(
      long timeUs, ByteReader buffer, List<BiConsumer<Long, byte[]>> outputs) {
    while (buffer.bytesLeft() > 1) consume(timeUs, buffer, outputs);
  }

  private static int readCodedValue(ByteReader buffer) {
    int value = 0;
    int next;
    do {
      next = buffer.readUnsignedByte();
      // The bytes 0xFF 0x05 sum to 255 + 5 = 260; a lone 0x04 gives 4.
      value += next;
    } while (next == 0xFF);
    return value;
  }
}
