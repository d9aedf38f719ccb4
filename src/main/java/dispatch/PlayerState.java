/*
 * Wraps a snapshot whose media metadata a kind 3 player event passes to listeners.
 */
package dispatch;

import player.TrackMetadata;

public final class PlayerState {
  public Snapshot snapshot;

  public static final class Snapshot {
    public TrackMetadata mediaMetadata;
  }
}
