// Stand-in for a credentials library's Play services provider (a sign-in service, not rebuilt):
// only the three callbacks that CallbackDispatcher calls, each handing the result to its handler.
package androidx.credentials.playservices;

import credentials.ResponseHandler;
import credentials.ResultHandler;
import credentials.SuccessHandler;

public final class CredentialProviderPlayServicesImpl {
  public static void $r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc(SuccessHandler handler, Object result) {
    handler.onSuccess(result);
  }

  public static void $r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8(ResultHandler handler, Object result) {
    handler.onResult(result);
  }

  public static void $r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y(ResponseHandler handler, Object result) {
    handler.onResponse(result);
  }
}
