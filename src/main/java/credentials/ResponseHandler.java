/*
 * A one-method callback; dispatcher kind 23 delivers a success result to onResponse.
 */
package credentials;

public interface ResponseHandler {
  void onResponse(Object result);
}
