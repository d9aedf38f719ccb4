/*
 * An empty audio-attributes type that a kind 1 player event hands to listeners.
 */
package player;

public final class AudioAttrs {}
