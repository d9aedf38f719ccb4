/*
 * An empty track-metadata type, also carried inside PlayerState snapshots.
 */
package player;

public final class TrackMetadata {}
