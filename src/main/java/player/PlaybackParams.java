/*
 * An empty parameters type that a kind 7 dispatch stores in the stats tracker.
 */
package player;

public final class PlaybackParams {}
