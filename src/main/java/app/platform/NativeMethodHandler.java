/*
 * Bridges Flutter calls to Android services: the constructor builds the helper objects, wires the
 * api, scanner and multicast-lock channels and adds two engine plugins, and onMethodCall then
 * serves api calls. Most operations answer their Result synchronously on the platform thread, and
 * several delegate to FileOpener, which answers the Result itself. Ringtone work is split across
 * calls: requestRingtonePermission obtains write-settings and storage access, and setRingtone
 * hands its Result to a background RingtoneTask. Both ringtone operations first pass the Result to
 * RingtoneHandler.beginRequest and do nothing more when it is refused.
 */
package app.platform;

import dispatch.CallbackDispatcher;

import payment.DialogHelper;
import payment.HamrahPayHandler;
import media.MediaHandler;
import plugin.AppPlugin;
import ads.AdsPlugin;
import ads.TapsellHandler;

import scanner.ScannerRegistry;
import scanner.ScannerViewFactory;

import task.RingtoneTask;

import permissions.PermissionUtil;

import platform.PermissionResultHandler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import ir.miritix.demo.store.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Handles calls on the "me.miritix.libs/api" channel. The call's method picks a group, and for
 * "hamrahpay" and "common" the "method" argument picks the operation. An unknown group answers
 * notImplemented, while an unknown operation inside a group answers success(null).
 */
public final class NativeMethodHandler implements MethodChannel.MethodCallHandler {
    public final MainActivity activity;
    public final DialogHelper dialogHandler;
    public final AppPlugin appPlugin;
    public final MulticastLockHandler multicastLockHandler;
    public final HamrahPayHandler hamrahPayHandler;
    public final MediaHandler mediaHandler;
    /**
     * Named commonHandler but typed FileOpener; the "common" group reaches the RingtoneHandler and
     * the activity through it.
     */
    public final FileOpener commonHandler;
    public final PermissionResultHandler permissionHandler;

    public final TapsellHandler tapsellHandler;

    public final ScannerRegistry scannerRegistry;
    public final MethodChannel channel;

    /**
     * Registers the scanner method channel and the scanner platform view factory under the same
     * name "miritix/scanner", and "miritix/multicast_lock" for the Wi-Fi multicast lock, then
     * attaches this handler to the api channel once every field is assigned.
     */
    public NativeMethodHandler(MainActivity activity, FlutterEngine flutterEngine) {
        // Assigned first because FileOpener's constructor reads handler.activity to build its
        // RingtoneHandler.
        this.activity = activity;
        dialogHandler = new DialogHelper();
        hamrahPayHandler = new HamrahPayHandler(this);
        mediaHandler = new MediaHandler();
        commonHandler = new FileOpener(this);
        // Must come after the FileOpener line, since it receives that opener's RingtoneHandler, so
        // permission results and ringtone calls share one instance.
        permissionHandler = new PermissionResultHandler(this, commonHandler.ringtoneHandler);
        appPlugin = new AppPlugin();
        tapsellHandler = new TapsellHandler();
        AdsPlugin adsPlugin = new AdsPlugin();
        // The same handler instance is wrapped by a CallbackDispatcher for the multicast-lock
        // channel below.
        multicastLockHandler = new MulticastLockHandler(activity, flutterEngine.getDartExecutor().getBinaryMessenger());
        ScannerRegistry scannerRegistry = new ScannerRegistry();
        Context applicationContext = activity.getApplicationContext();
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        new MethodChannel(messenger, "miritix/scanner")
                .setMethodCallHandler(new CallbackDispatcher(18, applicationContext));
        flutterEngine.getPlatformViewsController().getRegistry()
                .registerViewFactory("miritix/scanner",
                        new ScannerViewFactory(StandardMessageCodec.INSTANCE, messenger));
        new MethodChannel(messenger, "miritix/multicast_lock")
                .setMethodCallHandler(new CallbackDispatcher(14, multicastLockHandler));
        this.scannerRegistry = scannerRegistry;
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "me.miritix.libs/api");
        channel.setMethodCallHandler(this);

        // Plugins are added after the api handler is attached; adsPlugin is held only by the
        // engine, not by a field.
        flutterEngine.getPlugins().add(appPlugin);
        flutterEngine.getPlugins().add(adsPlugin);
    }


    /**
     * The lint check is suppressed for the device ID lookup in getUniqueId, which runs only after
     * a runtime READ_PHONE_STATE check.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull final MethodChannel.Result result) {
        // A call whose method is null makes this string switch throw NullPointerException; the
        // nested switches behave the same when the "method" argument is missing.
        switch (call.method) {
            // payment and media are recognised groups that still answer notImplemented, just like
            // unknown groups.
            case "payment":
                result.notImplemented();
                break;
            case "media":

                result.notImplemented();
                break;
            case "hamrahpay":
                MainActivity hActivity = hamrahPayHandler.nativeHandler.activity;
                String method = call.argument("method");
                switch (method) {
                    case "getUniqueId":
                        // ANDROID_ID is read first; one fixed value is treated as absent, which
                        // forces the fallback path below.
                        String uniqueId = Settings.Secure.getString(hActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                        if ("9774d56d682e549c".equals(uniqueId)) uniqueId = null;
                        // Fallback on API 28 and below, or when no usable ANDROID_ID exists.
                        // Example: on API 30 with a normal ID it is returned directly; on API 28
                        // without READ_PHONE_STATE the string "requestPermission" is answered
                        // instead of an ID, so Dart can call that operation and retry.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || uniqueId == null) {
                            TelephonyManager manager = (TelephonyManager) hActivity.getSystemService(Context.TELEPHONY_SERVICE);
                            if (PermissionUtil.checkPermission(hActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                // The telephony device ID replaces ANDROID_ID when present; if it
                                // is null the Wi-Fi MAC is tried, and if both are null the
                                // ANDROID_ID, possibly null, is answered.
                                String telephonyUid = manager.getDeviceId();
                                if (telephonyUid == null) {
                                    WifiManager wifiManager = (WifiManager) hActivity.getSystemService(Context.WIFI_SERVICE);
                                    telephonyUid = wifiManager.getConnectionInfo().getMacAddress();
                                }
                                if (telephonyUid != null) uniqueId = telephonyUid;
                                result.success(uniqueId);
                            } else {
                                result.success("requestPermission");
                            }
                        } else {
                            result.success(uniqueId);
                        }
                        break;
                    case "requestPermission":
                        // Answers "requested" immediately; this result never carries whether the
                        // user granted the permission.
                        PermissionUtil.requestPermissions(hActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, 12);
                        result.success("requested");
                        break;
                    default:
                        // An unknown hamrahpay operation answers null rather than notImplemented.
                        result.success(null);
                }
                break;
            case "tapsell":
                // Tapsell calls are accepted but not answered.
                break;
            case "common":
                // Local aliases shared by the operations below; cActivity comes through the
                // FileOpener's reference back to this handler.
                FileOpener fileOpener = commonHandler;
                RingtoneHandler ringtoneHandler = fileOpener.ringtoneHandler;
                MainActivity cActivity = fileOpener.handler.activity;

                String commonMethod = call.argument("method");
                switch (commonMethod) {
                    case "getDownloadsDirectory":
                        // Answers the shared public Downloads path without checking that it exists
                        // or is writable.
                        result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                        break;
                    case "isConnected":
                        ConnectivityManager connectivityManager = (ConnectivityManager) cActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        // false when there is no active network, and also when one exists but is
                        // not yet connected.
                        result.success(activeNetworkInfo != null && activeNetworkInfo.isConnected());
                        break;
                    case "requestPermission":
                        String name = call.argument("name");
                        // Short names map to full permission strings; any other name, including a
                        // full permission string, passes through unchanged. Once a name is mapped
                        // it cannot match a later short name. A missing name throws
                        // NullPointerException at the first equals.
                        if (name.equals("write")) name = "android.permission.WRITE_EXTERNAL_STORAGE";
                        if (name.equals("read")) name = "android.permission.READ_EXTERNAL_STORAGE";
                        if (name.equals("record_audio"))
                            name = "android.permission.RECORD_AUDIO";
                        if (name.equals("modify_audio"))
                            name = "android.permission.MODIFY_AUDIO_SETTINGS";
                        if (name.equals("camera")) name = "android.permission.CAMERA";

                        PermissionUtil.requestPermissions(cActivity, new String[]{name}, 1);

                        // Answers true as soon as the request is issued, whatever the user
                        // chooses; hasPermission must be called afterwards to learn the outcome.
                        result.success(true);
                        break;
                    case "hasPermission":
                        String hasName = call.argument("name");
                        // Uses the same short-name mapping as requestPermission, so both
                        // operations accept the same names.
                        if (hasName.equals("write"))
                            hasName = "android.permission.WRITE_EXTERNAL_STORAGE";
                        if (hasName.equals("read"))
                            hasName = "android.permission.READ_EXTERNAL_STORAGE";
                        if (hasName.equals("record_audio"))
                            hasName = "android.permission.RECORD_AUDIO";
                        if (hasName.equals("modify_audio"))
                            hasName = "android.permission.MODIFY_AUDIO_SETTINGS";
                        if (hasName.equals("camera")) hasName = "android.permission.CAMERA";

                        if (PackageManager.PERMISSION_GRANTED == PermissionUtil.checkPermission(cActivity, hasName)) {
                            result.success(true);
                        } else {
                            result.success(false);
                        }
                        break;
                    case "setRingtone":
                        String ringtonePath = call.argument("path");
                        String ringtoneTitle = call.argument("title");
                        // When beginRequest refuses the result, this branch answers nothing
                        // itself. Otherwise the request ends with permission_denied if the app
                        // cannot write system settings, or storage_permission_denied if storage
                        // access is missing.
                        if (ringtoneHandler.beginRequest(result)) {
                            if (Settings.System.canWrite(ringtoneHandler.context)) {
                                if (ringtoneHandler.hasStoragePermission()) {
                                    // Runs off the platform thread and hands the pending result to
                                    // RingtoneTask.
                                    new Thread(new RingtoneTask(ringtoneHandler, ringtonePath, ringtoneTitle, result), "sampleshop-ringtone").start();
                                } else {
                                    ringtoneHandler.finishRequest("storage_permission_denied");
                                }
                            } else {
                                ringtoneHandler.finishRequest("permission_denied");
                            }
                        }
                        break;
                    case "requestRingtonePermission":
                        Context pContext = ringtoneHandler.context;
                        if (ringtoneHandler.beginRequest(result)) {
                            // Without write-settings access the system settings screen for this
                            // package is opened with request code 6194, and the break leaves the
                            // switch without requesting storage; if that screen cannot start, the
                            // request ends with permission_denied.
                            if (!Settings.System.canWrite(pContext)) {
                                try {
                                    Intent intent = new Intent(
                                            Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                            Uri.parse("package:" + pContext.getPackageName())
                                    );
                                    ringtoneHandler.activity.startActivityForResult(intent, 6194);
                                } catch (RuntimeException e) {
                                    ringtoneHandler.finishRequest("permission_denied");
                                }
                                break;
                            }
                            // Reached only when write-settings access is already granted.
                            ringtoneHandler.requestStoragePermission();
                        }
                        break;
                    case "toast":
                        String toastText = call.argument("text");
                        // Unboxing a missing duration throws NullPointerException. 0 selects
                        // LENGTH_SHORT and any other value, for example 1 or 5000, selects
                        // LENGTH_LONG, so the number is not milliseconds.
                        int duration = call.argument("duration");
                        int flag = Toast.LENGTH_LONG;
                        if (duration == 0) {
                            flag = Toast.LENGTH_SHORT;
                        }
                        Toast toast = Toast.makeText(cActivity, toastText, flag);
                        toast.show();
                        result.success(true);
                        break;
                    case "addSecureFlag":
                        // FLAG_SECURE blocks screenshots of this activity window, and no operation
                        // here clears it again.
                        cActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                        result.success(true);
                        break;
                    case "openFile":
                        String pathFile = call.argument("path");
                        String fileType = call.argument("mime");
                        // FileOpener answers the result itself, true or false.
                        fileOpener.openFile(pathFile, fileType, result);
                        break;
                    case "openPdf":
                        String pathPdf = call.argument("path");
                        // Same as openFile with the MIME type fixed, so Dart only sends a path.
                        String typePdf = "application/pdf";
                        fileOpener.openFile(pathPdf, typePdf, result);
                        break;
                    case "getMimeType":
                        String fName = call.argument("path");

                        File file = new File(fName);

                        // The type comes from the FileProvider for the package's ".provider"
                        // authority, which derives it from the file extension rather than the file
                        // contents.
                        Uri fuUri = FileProvider.getUriForFile(cActivity, cActivity.getPackageName() + ".provider", file);

                        String type = cActivity.getContentResolver().getType(fuUri);
                        result.success(type);

                        break;
                    case "shareText":
                        String tex = call.argument("text");
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, tex);

                        try {
                            // Started from the handler's activity, so no NEW_TASK flag is needed;
                            // false only when the chooser cannot start.
                            activity.startActivity(Intent.createChooser(shareIntent, "Share using"));
                            result.success(true);
                        } catch (ActivityNotFoundException e) {
                            result.success(false);
                        }
                        break;
                    case "shareFile":
                        String path = call.argument("path");
                        String mimeType = call.argument("mime");
                        final File sharedFile = new File(path);
                        Uri uriFile = FileProvider.getUriForFile(cActivity, cActivity.getPackageName() + ".provider", sharedFile);
                        Intent shareIntentFile = new Intent();
                        shareIntentFile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        shareIntentFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntentFile.setAction(Intent.ACTION_SEND);
                        shareIntentFile.setType(mimeType);
                        shareIntentFile.putExtra(Intent.EXTRA_STREAM, uriFile);
                        // The read grant on the send intent lets the chosen app open the content
                        // URI.
                        shareIntentFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        Intent chooserFile = Intent.createChooser(shareIntentFile, "send to");

                        chooserFile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        chooserFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            activity.startActivity(chooserFile);
                            result.success(true);
                        } catch (ActivityNotFoundException e) {
                            result.success(false);
                        }
                        break;
                    case "shareApp":
                        Context sContext = activity.getApplicationContext();
                        // sourceDir is the installed APK path, shared through the FileProvider,
                        // which only works if the provider's paths cover that location.
                        String sourceApk = sContext.getApplicationInfo().sourceDir;
                        final File sourceFile = new File(sourceApk);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        // Get file uri
                        Uri apkURI = FileProvider.getUriForFile(sContext, sContext.getPackageName() + ".provider", sourceFile);
                        share.setType("*/*");
                        share.putExtra(Intent.EXTRA_STREAM, apkURI);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(share, "Share app via");
                        // NEW_TASK is needed because the chooser is started from the application
                        // context, not from an activity.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            sContext.startActivity(chooser);
                            result.success(true);
                        } catch (ActivityNotFoundException e) {
                            result.success(false);
                        }
                        break;
                    case "setWallpaper":
                        String filePath = call.argument("path");
                        Integer location = call.argument("location");

                        // Both arguments are checked up front, so a missing path or location
                        // answers false instead of throwing.
                        if (filePath == null || location == null) {
                            result.success(false);
                            break;
                        }

                        WallpaperManager manager = WallpaperManager.getInstance(cActivity.getApplicationContext());

                        try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                            // Location 1 sets the home wallpaper, 2 the lock screen, and any other
                            // value both. The null crop hint uses the whole image, and true allows
                            // the wallpaper to be backed up.
                            manager.setStream(
                                    fileInputStream,
                                    null, true,
                                    location == 1 ? WallpaperManager.FLAG_SYSTEM : (location == 2 ? WallpaperManager.FLAG_LOCK : WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK)
                            );
                            result.success(true);
                        } catch (IOException | SecurityException exception) {
                            Log.e("SampleShop", "Could not set wallpaper", exception);
                            result.success(false);
                        }
                        break;
                    case "runIntent":
                        String intentDeepLink = call.argument("uri");
                        String intentPackage = call.argument("package");
                        String intentAction = call.argument("type");

                        Context context = activity.getApplicationContext();

                        // edit and view map to the standard actions; any other type string is used
                        // as the raw action name. A missing type throws NullPointerException.
                        if (intentAction.equals("edit")) {
                            intentAction = Intent.ACTION_EDIT;
                        }

                        if (intentAction.equals("view")) {
                            intentAction = Intent.ACTION_VIEW;
                        }

                        Intent otherAppIntent = new Intent(intentAction);

                        otherAppIntent.setData(Uri.parse(intentDeepLink));
                        otherAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A non-empty package restricts the intent to that app, which must be
                        // installed, otherwise false is answered and nothing starts; null or empty
                        // leaves the choice to the system.
                        if (intentPackage != null) {
                            if (!intentPackage.equals("")) {
                                PackageManager pm = context.getPackageManager();
                                try {
                                    pm.getPackageInfo(intentPackage, PackageManager.GET_META_DATA);
                                } catch (PackageManager.NameNotFoundException e) {
                                    result.success(false);
                                    break;
                                }
                                otherAppIntent.setPackage(intentPackage);

                            }
                        }
                        // NEW_TASK above is needed because the application context starts this
                        // activity; an ActivityNotFoundException here is not caught.
                        context.startActivity(otherAppIntent);
                        result.success(true);
                        break;
                    case "getIntentData":
                        Intent launchIntent = activity.getIntent();
                        Bundle data = launchIntent.getExtras();
                        // Each extra is stored as its toString form, with null values as empty
                        // strings; an extra named url is overwritten by the data URI below.
                        HashMap map = new HashMap();
                        if (data != null) {
                            for (String key : data.keySet()) {
                                String value = "";
                                if (data.get(key) != null) {
                                    value = data.get(key).toString();
                                }
                                map.put(key, value);
                            }
                        }
                        if (activity.getIntent().getData() != null) {
                            Uri uri = activity.getIntent().getData();
                            try {
                                String query = "";
                                if (uri.getQuery() != null) {
                                    query = "?" + uri.getQuery();
                                }
                                // The URL is rebuilt from scheme, host and path only, then
                                // "?query" is appended, so port, user info and fragment are
                                // dropped. A scheme java.net.URL has no handler for throws
                                // MalformedURLException, and then the map has no url key.
                                URL url1 = new URL(uri.getScheme(), uri.getHost(), uri.getPath());
                                map.put("url", url1 + query);
                            } catch (MalformedURLException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // An empty map is answered when the launch intent has neither extras nor
                        // data.
                        result.success(map);
                        break;
                    case "existPackage":
                        Context context1 = activity.getApplicationContext();
                        String packageName = call.argument("package");
                        boolean exist = false;
                        PackageManager pm2 = context1.getPackageManager();
                        try {
                            // exist becomes true only when the package manager finds the package;
                            // any NameNotFoundException leaves it false.
                            pm2.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                            exist = true;
                        } catch (PackageManager.NameNotFoundException e) {
                            exist = false;
                        }
                        result.success(exist);
                        break;
                    default:
                        // An unknown common operation answers null rather than notImplemented.
                        result.success(null);
                        break;
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

}
