/*
 * Hosts the Flutter UI: it takes its engine from EngineProvider, attaches a NativeMethodHandler
 * and a reminders method channel, and routes Android lifecycle, new-intent, activity-result and
 * permission callbacks to those handlers. configureFlutterEngine must run before the later
 * callbacks, because onDestroy, onNewIntent, onActivityResult and onRequestPermissionsResult all
 * read appServices without a null check. Camera handlers in ScannerRegistry.handlers carry a
 * shared resumed flag, which onResume, onPause and onDestroy toggle so that each start is paired
 * with one stop.
 */
package ir.miritix.demo.store;

import dispatch.CallbackDispatcher;

import app.platform.MulticastLockHandler;
import app.platform.NativeMethodHandler;
import platform.PermissionResultHandler;
import app.platform.RingtoneHandler;

import engine.EngineProvider;

import payment.HamrahPayHandler;

import camera.CameraMethodHandler;
import scanner.ScannerRegistry;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

public class MainActivity extends FlutterActivity {

    /**
     * Null until configureFlutterEngine assigns it; a new instance replaces the old one each time
     * the engine is configured.
     */
    public NativeMethodHandler appServices;

    // ── provideFlutterEngine ──────────────────────────────────────────────────

    @Override
    public final FlutterEngine provideFlutterEngine(Context context) {
        // FlutterActivity falls back to creating its own engine only if this returns null.
        return EngineProvider.create(context);
    }

    // ── configureFlutterEngine ────────────────────────────────────────────────

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        appServices = new NativeMethodHandler(this, flutterEngine);

        // Method calls on "miritix/reminders" are answered by a CallbackDispatcher that is given
        // this activity.
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "miritix/reminders"
        ).setMethodCallHandler(new CallbackDispatcher(15, this));
    }

    // ── onResume / onPause ────────────────────────────────────────────────────

    @Override
    public final void onResume() {
        super.onResume();
        // Iterates over a copy with a fixed size, so handlers added to or removed from the
        // registry during start() do not disturb this pass.
        ArrayList<CameraMethodHandler> handlers = new ArrayList<>(ScannerRegistry.handlers);
        int size = handlers.size();
        int index = 0;
        while (index < size) {
            CameraMethodHandler handler = handlers.get(index);
            index++;
            // The flag prevents a second start() on a handler that is already running, for example
            // when onResume fires twice without an onPause between them.
            if (handler.resumed) {
                continue;
            }
            handler.resumed = true;
            handler.start();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        ArrayList<CameraMethodHandler> handlers = new ArrayList<>(ScannerRegistry.handlers);
        int size = handlers.size();
        int index = 0;
        while (index < size) {
            CameraMethodHandler handler = handlers.get(index);
            index++;
            // Only handlers marked resumed are stopped, which keeps stop() paired with an earlier
            // start().
            if (!handler.resumed) {
                continue;
            }
            handler.resumed = false;
            handler.controller.stop();
        }
    }

    // ── onDestroy ─────────────────────────────────────────────────────────────

    @Override
    public final void onDestroy() {
        NativeMethodHandler services = this.appServices;
        RingtoneHandler ringtoneHandler = services.permissionHandler.ringtoneHandler;
        // Sets the cancelled flag, then reports "cancelled" through finishRequest for the ringtone
        // request.
        ringtoneHandler.cancelled = true;
        ringtoneHandler.finishRequest("cancelled");

        MulticastLockHandler multicastLockHandler = services.multicastLockHandler;
        WifiManager.MulticastLock multicastLock = multicastLockHandler.multicastLock;
        // Releases the lock only if it exists and is still held, because release on a lock that is
        // not held can throw.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLockHandler.multicastLock.release();
        }

        // Repeats the onPause stop pass. If onPause already ran, every resumed flag is false and
        // this loop does nothing.
        ArrayList<CameraMethodHandler> handlers = new ArrayList<>(ScannerRegistry.handlers);
        int size = handlers.size();
        int index = 0;
        while (index < size) {
            CameraMethodHandler handler = handlers.get(index);
            index++;
            if (!handler.resumed) {
                continue;
            }
            handler.resumed = false;
            handler.controller.stop();
        }
        // Called last, so the handlers are cleaned up before the activity finishes tearing down.
        super.onDestroy();
    }

    // ── onNewIntent ───────────────────────────────────────────────────────────

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        HamrahPayHandler hamrahPayHandler = appServices.hamrahPayHandler;
        // Only intents whose scheme is exactly "hamrahpay" notify Dart, with a null argument; a
        // null intent or a missing scheme is ignored.
        if (intent != null && intent.getScheme() != null && intent.getScheme().equals("hamrahpay")) {
            hamrahPayHandler.nativeHandler.channel.invokeMethod("onHamrahPayVerify", null);
        }
    }

    // ── onActivityResult ──────────────────────────────────────────────────────

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RingtoneHandler ringtoneHandler = appServices.permissionHandler.ringtoneHandler;
        // Returning from the "modify system settings" screen
        if (requestCode == 6194) {
            // With no pending Dart result there is nothing to complete, so the return from
            // settings is ignored.
            if (ringtoneHandler.pendingResult == null) {
                return;
            }
            // When write access was granted, the flow moves on to the storage permission step
            // instead of finishing the request.
            if (Settings.System.canWrite(ringtoneHandler.context)) {
                ringtoneHandler.requestStoragePermission();
                return;
            }
            ringtoneHandler.finishRequest("permission_denied");
        }
    }

    // ── onRequestPermissionsResult ────────────────────────────────────────────

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionResultHandler permissionHandler = appServices.permissionHandler;
        NativeMethodHandler nativeHandler = permissionHandler.nativeHandler;
        RingtoneHandler ringtoneHandler = permissionHandler.ringtoneHandler;
        // The outcome is read from hasStoragePermission() rather than from grantResults: null
        // means success, otherwise "storage_permission_denied".
        if (requestCode == RingtoneHandler.RINGTONE_REQUEST) {
            if (ringtoneHandler.pendingResult != null) {
                ringtoneHandler.finishRequest(
                        ringtoneHandler.hasStoragePermission() ? null : "storage_permission_denied");
            }
        }

        if (requestCode == 1) {
            // An empty grantResults array, which Android returns when the request is interrupted,
            // is reported to Dart as false.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                nativeHandler.channel.invokeMethod("onRequestPermissionsResult", Boolean.TRUE);
            } else {
                nativeHandler.channel.invokeMethod("onRequestPermissionsResult", Boolean.FALSE);
            }
        }

        NativeMethodHandler payNativeHandler = appServices.hamrahPayHandler.nativeHandler;
        // The request-code checks are independent ifs. Code 12 reports to the payment handler's
        // channel, and the early return after TRUE simply ends the method.
        if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                payNativeHandler.channel.invokeMethod("onRequestPermissionsResult", Boolean.TRUE);
                return;
            }
            payNativeHandler.channel.invokeMethod("onRequestPermissionsResult", Boolean.FALSE);
        }
    }
}
