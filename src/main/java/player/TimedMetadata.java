/*
 * An empty timed-metadata type that a kind 4 player event hands to listeners.
 */
package player;

public final class TimedMetadata {}
