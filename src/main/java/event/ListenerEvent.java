/*
 * A callback contract that applies one event to a listener passed as an Object.
 */
package event;

/** An event handed to each listener in turn. */
public interface ListenerEvent {
  void invoke(Object listener);
}
