/*
 * The sample rate and total sample count that a time is clamped against when it is mapped to an
 * index.
 */
package extractor;

public final class StreamInfo {
  public long sampleRate;
  public long totalSamples;
}
