/*
 * A plain holder that dispatched events fill with parameters, running count and amount totals, and
 * a format.
 */
package analytics;

import player.PlaybackParams;

public final class PlaybackStatsTracker {
  public PlaybackParams playbackParams;
  public long totalCount;
  public long totalAmount;
  public String format;
}
