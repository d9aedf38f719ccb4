/*
 * An empty cue-list type that a kind 2 player event hands to listeners.
 */
package text;

public final class CueList {}
