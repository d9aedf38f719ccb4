/*
 * A one-method callback for an untyped value; dispatcher kind 30 delivers a success result here.
 */
package action;

public interface ValueAction {
  void invoke(Object value);
}
