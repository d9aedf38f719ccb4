/*
 * A one-method callback for an untyped value; dispatcher kind 25 delivers a success result here.
 */
package callback;

public interface ValueHandler {
  void invoke(Object value);
}
