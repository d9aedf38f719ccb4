/*
 * A one-method callback; dispatcher kind 21 delivers a success result to onSuccess.
 */
package credentials;

public interface SuccessHandler {
  void onSuccess(Object result);
}
