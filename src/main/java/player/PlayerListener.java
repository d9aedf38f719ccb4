/*
 * Player callbacks; CallbackDispatcher's kinds 0 to 5 each deliver their target, or a snapshot's
 * metadata, here.
 */
package player;

import java.util.List;

import text.CueList;

public interface PlayerListener {
  void onMediaMetadataChanged(TrackMetadata metadata);

  void onAudioAttributesChanged(AudioAttrs attributes);

  void onCues(CueList cues);

  void onCues(List<?> cues);

  void onMetadata(TimedMetadata metadata);
}
