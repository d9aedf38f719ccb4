/*
 * Opens a local file in another app by exposing it as a FileProvider content URI in an ACTION_VIEW
 * intent, then tells the Dart side whether any activity accepted it. It also creates and holds the
 * RingtoneHandler that NativeMethodHandler passes on to PermissionResultHandler.
 */
package app.platform;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodChannel;

import ir.miritix.demo.store.MainActivity;

import java.io.File;

public final class FileOpener {
    public final NativeMethodHandler handler;
    public final RingtoneHandler ringtoneHandler;

    public FileOpener(NativeMethodHandler handler) {
        this.handler = handler;
        // Built from handler.activity, so the handler must assign its activity before constructing
        // this opener.
        this.ringtoneHandler = new RingtoneHandler(handler.activity);
    }

    public final void openFile(final String filePath, String fileType, MethodChannel.Result result) {
        MainActivity activity = handler.activity;
        File file = new File(filePath);
        // The authority is the package name plus ".provider"; FileProvider throws
        // IllegalArgumentException for a file outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, fileType);
        // The read grant lets the receiving app open the content URI without its own storage
        // access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Answers true once an activity starts, and false when no installed app handles this MIME
        // type.
        try {
            activity.startActivity(intent);
            result.success(true);
        } catch (ActivityNotFoundException e) {
            result.success(false);
        }
    }
}
