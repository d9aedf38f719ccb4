/*
 * A contract for turning a time in microseconds into a sample index.
 */
package extractor;

/** Maps a time to a sample index. */
public interface IndexMapper {
  long timeUsToIndex(long timeUs);
}
