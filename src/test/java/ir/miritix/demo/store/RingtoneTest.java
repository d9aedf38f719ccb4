/*
 * Checks the setRingtone path from a local audio file to the default ringtone, and the permission
 * flow behind it. Audio files are written into the files directory with a MIME type and a duration
 * registered for their path. setRingtone is polled until its background answer arrives, and the
 * inserts the content resolver received show what was published. The permission test drives the
 * settings screen and the permission results by their request codes and checks each pending Reply.
 */
package ir.miritix.demo.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class RingtoneTest extends AppTest {
  private void setCanWrite(boolean allowed) {
    // Sets the WRITE_SETTINGS app op for this app's uid and package; when it is errored,
    // setRingtone refuses, as the permission test shows.
    shadowOf(activity.getSystemService(AppOpsManager.class))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
            allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private File audio(String name, byte[] content, String mimeType) throws Exception {
    File file = new File(activity.getFilesDir(), name);
    Files.write(file.toPath(), content);
    // The metadata shadow answers per path, so each file registers its own MIME type and a 1200 ms
    // duration.
    ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mimeType);
    ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1200");
    return file;
  }

  /** Sends setRingtone and waits until RingtoneTask has answered on the main thread. */
  private Object setRingtone(File file, String title) throws Exception {
    Reply reply = api("common", "setRingtone", "path", file.getPath(), "title", title);
    // At most 500 rounds of 10 ms, about five seconds; if no answer has arrived by then, the reply
    // still reads none.
    for (int i = 0; i < 500 && "none".equals(reply.value); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return reply.value;
  }

  private ShadowContentResolver resolver() {
    return shadowOf(activity.getContentResolver());
  }

  @Test
  public void audioBecomesTheDefaultRingtoneOnceUnderItsContentName() throws Exception {
    byte[] content = {1, 2, 3, 4};
    File file = audio("tone.mp3", content, "audio/mpeg");
    // The padded title is trimmed, and the audio is published once.
    assertEquals(true, setRingtone(file, "  Morning  "));

    assertEquals(1, resolver().getInsertStatements().size());
    ContentValues values = resolver().getInsertStatements().get(0).getContentValues();
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) hex.append(String.format("%02x", b));
    // The display name is the package name, an underscore, the lowercase SHA-256 hex of the
    // content and the .mp3 extension, so the same bytes always get the same name.
    assertEquals("ir.miritix.demo.store_" + hex + ".mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("Morning", values.getAsString(MediaStore.MediaColumns.TITLE));
    assertEquals("Ringtones/ir.miritix.demo.store/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    // The shadow resolver gives the first insert row id 1, and that row's URI under the primary
    // external audio collection becomes the default ringtone.
    String saved = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1";
    assertEquals(saved, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).toString());

    // The same content again finds its published entry and inserts nothing.
    resolver().setCursor(new BaseCursor() {
      @Override public boolean moveToFirst() { return true; }
      @Override public long getLong(int column) { return 1; }
    });
    // A null title is accepted for the second file.
    assertEquals(true, setRingtone(audio("copy.mp3", content, "audio/mpeg"), null));
    assertEquals(1, resolver().getInsertStatements().size());
  }

  @Test
  public void unusableAudioIsRejected() throws Exception {
    // An empty file and a video MIME type both fail with invalid_audio, and nothing is inserted.
    assertEquals("error invalid_audio", setRingtone(audio("empty.mp3", new byte[0], "audio/mpeg"), "t"));
    assertEquals("error invalid_audio", setRingtone(audio("clip.mp4", new byte[] {1}, "video/mp4"), "t"));
    assertEquals(0, resolver().getInsertStatements().size());
  }

  @Test
  public void withoutWriteSettingsTheSettingsScreenDecides() {
    setCanWrite(false);
    // Without write-settings access, setRingtone answers permission_denied at once, even for a
    // path that does not exist.
    assertEquals("error permission_denied", api("common", "setRingtone", "path", "/a.mp3").value);

    Reply first = api("common", "requestRingtonePermission");
    // The request opens the system write-settings screen for this package, started for a result.
    Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());
    assertEquals("package:ir.miritix.demo.store", screen.getDataString());
    // Only one request may wait at a time; a second one answers busy.
    assertEquals("error busy", api("common", "requestRingtonePermission").value);
    // The answer on request code 6194 doesn't depend on resultCode 0 but on whether settings can
    // be written at that moment: still denied here, granted for the second request.
    activity.onActivityResult(6194, 0, null);
    assertEquals("error permission_denied", first.value);

    Reply second = api("common", "requestRingtonePermission");
    setCanWrite(true);
    activity.onActivityResult(6194, 0, null);
    assertEquals(true, second.value);

    // Storage is held from Android Q on, so the answer to 6195 is true.
    setCanWrite(false);
    Reply third = api("common", "requestRingtonePermission");
    activity.onRequestPermissionsResult(6195, new String[0], new int[0]);
    assertEquals(true, third.value);
  }

  @Test
  public void destroyCancelsThePendingAndEveryLaterRequest() {
    setCanWrite(false);
    Reply pending = api("common", "requestRingtonePermission");
    // Destroy answers the pending request with cancelled, and every later request gets the same
    // answer.
    app.pause().stop().destroy();
    assertEquals("error cancelled", pending.value);
    assertEquals("error cancelled", api("common", "requestRingtonePermission").value);
  }
}
