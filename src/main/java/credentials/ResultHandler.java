/*
 * A one-method callback; dispatcher kind 22 delivers a success result to onResult.
 */
package credentials;

public interface ResultHandler {
  void onResult(Object result);
}
