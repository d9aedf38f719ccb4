/*
 * An empty class passed as context to some CallbackDispatcher constructors.
 */
package analytics;

public final class EventContext {}
