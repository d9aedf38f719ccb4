/*
 * Copies a checked audio file into the shared ringtones media collection under a name built from
 * its SHA-256, sets it as the default ringtone, and answers a Flutter method-channel result.
 * beginRequest holds at most one pending result, and finishRequest answers and clears it.
 * saveRingtone reuses an existing entry with the same name, or inserts and fills a new one. It
 * deletes a new entry again if it fails before being applied. The cancelled flag refuses new
 * requests and stops saveRingtone before the system setting changes.
 */
package app.platform;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import permissions.PermissionUtil;

import io.flutter.plugin.common.MethodChannel;

import ir.miritix.demo.store.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class RingtoneHandler {
  /**
   * Request code passed with the storage permission request.
   */
  public static final int RINGTONE_REQUEST = 6195;
  /**
   * 30 MiB, that is 31,457,280 bytes.
   */
  private static final long MAX_AUDIO_SIZE = 30L * 1024L * 1024L;

  public final MainActivity activity;
  public final Context context;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Volatile so a write from one thread is seen by reads on another.
   */
  public volatile boolean cancelled;
  public MethodChannel.Result pendingResult;

  public RingtoneHandler(MainActivity activity) {
    this.activity = activity;
    this.context = activity.getApplicationContext();
  }

  /**
   * Only one request may be open. A second caller is answered with busy, and the first keeps its
   * slot.
   */
  public final boolean beginRequest(MethodChannel.Result result) {
    if (cancelled) {
      result.error("cancelled", "Activity closed", null);
      return false;
    }
    if (pendingResult != null) {
      result.error("busy", "Another ringtone request is active", null);
      return false;
    }
    pendingResult = result;
    return true;
  }

  public final void finishRequest(String errorCode) {
    // The field is cleared before replying, so each result is answered at most once and a repeat
    // call does nothing.
    MethodChannel.Result result = pendingResult;
    pendingResult = null;
    if (result == null) return;
    if (errorCode == null) {
      result.success(true);
    } else {
      result.error(errorCode, "Ringtone operation failed", null);
    }
  }

  public final boolean hasStoragePermission() {
    // From Android 10 no check is made, because entries are written through MediaStore.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        || PermissionUtil.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
  }

  public final void saveRingtone(String source, String title)
      throws IOException, NoSuchAlgorithmException {
    File sourceFile = source == null ? null : new File(source);
    // Rejects null paths, missing files, directories, empty files and anything above
    // MAX_AUDIO_SIZE.
    if (sourceFile == null || !sourceFile.isFile() || sourceFile.length() <= 0L
        || sourceFile.length() > MAX_AUDIO_SIZE) {
      throw new IllegalArgumentException("Invalid audio file");
    }

    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    String mimeType;
    try {
      retriever.setDataSource(sourceFile.getAbsolutePath());
      mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
      String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      // The source must report an audio MIME type and a positive duration. A non-numeric duration
      // throws NumberFormatException. The retriever is released even when this check throws.
      if (mimeType == null
          || !mimeType.startsWith("audio/")
          || duration == null
          || Long.parseLong(duration) <= 0L) {
        throw new IllegalArgumentException("Unsupported audio");
      }
    } finally {
      retriever.release();
    }

    // Hashes the whole file in 32 KiB chunks, so identical content always yields the same name.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (FileInputStream input = new FileInputStream(sourceFile)) {
      byte[] buffer = new byte[32 * 1024];
      int length;
      while ((length = input.read(buffer)) != -1) {
        digest.update(buffer, 0, length);
      }
    }
    StringBuilder fingerprint = new StringBuilder();
    // Each byte becomes two lower-case hex digits, 64 in all. Masking turns byte -1 into 255,
    // printed as ff.
    for (byte value : digest.digest()) fingerprint.append(String.format("%02x", value & 0xFF));
    // audio/mp4 maps to m4a directly. Other types go through MimeTypeMap, and an unknown type
    // aborts.
    String extension =
        "audio/mp4".equals(mimeType)
            ? "m4a"
            : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    if (extension == null) throw new IllegalArgumentException("Unsupported audio format");

    String name = context.getPackageName() + "_" + fingerprint + "." + extension;
    String relativePath = Environment.DIRECTORY_RINGTONES + "/" + context.getPackageName() + "/";
    File outputFile = null;
    Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    ContentResolver resolver = context.getContentResolver();
    Uri outputUri = null;
    boolean inserted = false;
    boolean applied = false;
    try {
      String existingSelection;
      String[] existingArgs;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Only finished entries, with IS_PENDING 0, count as existing copies.
        existingSelection =
            MediaStore.MediaColumns.DISPLAY_NAME
                + "=? AND "
                + MediaStore.MediaColumns.RELATIVE_PATH
                + "=? AND "
                + MediaStore.MediaColumns.IS_PENDING
                + "=0";
        existingArgs = new String[] {name, relativePath};
      } else {
        File directory =
            new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                context.getPackageName());
        // Before Android 10 the entry is addressed by absolute file path, so the directory must
        // exist first.
        if (!directory.isDirectory() && !directory.mkdirs()) {
          throw new IOException("Cannot create ringtone directory");
        }
        outputFile = new File(directory, name);
        existingSelection = MediaStore.MediaColumns.DATA + "=?";
        existingArgs = new String[] {outputFile.getAbsolutePath()};
      }

      try (Cursor cursor =
          resolver.query(
              collection,
              new String[] {MediaStore.MediaColumns._ID},
              existingSelection,
              existingArgs,
              null)) {
        if (cursor != null && cursor.moveToFirst()) {
          outputUri = Uri.withAppendedPath(collection, Long.toString(cursor.getLong(0)));
        }
      }
      // An entry with the same content-derived name already exists, so it is reused as is.
      if (outputUri == null) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // A blank title falls back to the app label. Otherwise the title is trimmed and cut to 100
        // characters.
        values.put(
            MediaStore.MediaColumns.TITLE,
            title == null || title.trim().isEmpty()
                ? context
                    .getApplicationInfo()
                    .loadLabel(context.getPackageManager())
                    .toString()
                : title.trim().substring(0, Math.min(title.trim().length(), 100)));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
          // IS_PENDING 1 keeps the entry hidden until the copy completes and the flag is cleared
          // below.
          values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
          values.put(MediaStore.MediaColumns.DATA, outputFile.getAbsolutePath());
        }
        outputUri = resolver.insert(collection, values);
        // Set before the null check so the cleanup knows whether there is an entry to delete.
        inserted = outputUri != null;
        if (outputUri == null) throw new IOException("Cannot register ringtone");

        try (FileInputStream input = new FileInputStream(sourceFile);
            OutputStream output = resolver.openOutputStream(outputUri, "w")) {
          // A null stream or a failed copy ends in the catch, which deletes the half-written
          // entry.
          if (output == null) throw new IOException("Cannot save ringtone");
          byte[] buffer = new byte[32 * 1024];
          int length;
          while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ContentValues publish = new ContentValues();
          publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
          resolver.update(outputUri, publish, null, null);
        }
      }
      // Checked after the copy but before the setting changes, so a closed activity leaves the
      // ringtone untouched and a new entry is deleted.
      if (cancelled) throw new IOException("Activity closed");
      RingtoneManager.setActualDefaultRingtoneUri(
          context, RingtoneManager.TYPE_RINGTONE, outputUri);
      applied = true;
      if (!outputUri.equals(
          RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE))) {
        throw new IOException("System did not apply ringtone");
      }
    } catch (Exception e) {
      // A newly inserted entry is removed again unless it was already handed to the system.
      if (inserted && !applied && outputUri != null) {
        try {
          resolver.delete(outputUri, null, null);
        } catch (Exception ignored) {
        }
        // Before Android 10 the file written at the DATA path is removed as well.
        if (outputFile != null) outputFile.delete();
      }
      throw e;
    }
  }

  public final void requestStoragePermission() {
    // With permission already granted the request succeeds at once. Otherwise the result stays
    // pending unless the request call itself throws.
    if (hasStoragePermission()) {
      finishRequest(null);
      return;
    }
    try {
      PermissionUtil.requestPermissions(
          activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, RINGTONE_REQUEST);
    } catch (RuntimeException e) {
      finishRequest("storage_permission_denied");
    }
  }
}
