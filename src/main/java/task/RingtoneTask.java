/*
 * A background job for one ringtone request. It calls the handler's saveRingtone and turns any
 * exception into an error code, which stays null on success. It then posts the outcome back
 * through the handler's mainHandler.
 */
package task;

import app.platform.RingtoneHandler;

import io.flutter.plugin.common.MethodChannel;

/**
 * Saves the ringtone off the main thread, then finishes the pending request on the main thread:
 * "invalid_audio" for unusable audio, "ringtone_failed" for a storage or system failure.
 */
public final class RingtoneTask implements Runnable {
  public final RingtoneHandler handler;
  public final String path;
  public final String title;
  public final MethodChannel.Result result;

  public RingtoneTask(
      RingtoneHandler handler, String path, String title, MethodChannel.Result result) {
    this.handler = handler;
    this.path = path;
    this.title = title;
    this.result = result;
  }

  @Override
  public void run() {
    String errorCode = null;
    try {
      handler.saveRingtone(path, title);
    } catch (IllegalArgumentException e) {
      errorCode = "invalid_audio";
    } catch (Exception e) {
      errorCode = "ringtone_failed";
    }
    // Copied to an effectively final local so that the posted lambda can capture it.
    String code = errorCode;
    // Only this task's own request is finished; a cancelled one was answered already.
    handler.mainHandler.post(
        () -> {
          if (handler.pendingResult == result) handler.finishRequest(code);
        });
  }
}
