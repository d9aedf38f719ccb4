/*
 * Drives MainActivity's api channel the way Dart would, one group and method per call. Each check
 * reads the answer together with the Android side effect the call should leave: permission
 * requests, toasts, window flags, started intents and wallpapers. Each call goes through api()
 * from AppTest and the handlers answer at once, so every assertion reads the Reply right after the
 * call.
 */
package ir.miritix.demo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

public class ApiChannelTest extends AppTest {
  /**
   * The code must treat this id as if no Android id were set; the test below expects the same
   * answer for it as for null.
   */
  private static final String ANDROID_ID_WITHOUT_ID = "9774d56d682e549c";

  /**
   * Writes ANDROID_ID into the Robolectric secure settings seen through this activity's content
   * resolver.
   */
  private void setAndroidId(String id) {
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
  }

  @Test
  public void uniqueIdIsAndroidIdOrTelephonyAfterPermission() {
    setAndroidId("a1b2c3");
    // A usable Android id is returned as it is, with no permission needed.
    assertEquals("a1b2c3", api("hamrahpay", "getUniqueId").value);

    setAndroidId(null);
    // Without a usable id, and before READ_PHONE_STATE is granted, getUniqueId answers with the
    // word requestPermission so that Dart knows it must ask first.
    assertEquals("requestPermission", api("hamrahpay", "getUniqueId").value);
    setAndroidId(ANDROID_ID_WITHOUT_ID);
    assertEquals("requestPermission", api("hamrahpay", "getUniqueId").value);
    // requestPermission starts the runtime request and answers requested at once; the grant comes
    // back later through onRequestPermissionsResult, as the next test shows.
    assertEquals("requested", api("hamrahpay", "requestPermission").value);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Results for request code 12 are the ones reported back as true or false on the api channel.
    assertEquals(12, request.requestCode);
    assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    assertEquals("02:00:00:00:00:00", api("hamrahpay", "getUniqueId").value); // no device id: the MAC
    // Once the telephony shadow has a device id, that id wins over the MAC.
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35-1");
    assertEquals("35-1", api("hamrahpay", "getUniqueId").value);
    // An unknown hamrahpay method answers success with null, not notImplemented.
    assertNull(api("hamrahpay", "other").value);
  }

  @Test
  public void permissionResultsGoBackToDart() {
    String[] phone = {Manifest.permission.READ_PHONE_STATE};
    // Every result is forwarded as onRequestPermissionsResult whatever its code; only the first,
    // code 12 with a grant, gives true, while an empty result array and denials give false.
    activity.onRequestPermissionsResult(12, phone, new int[] {PackageManager.PERMISSION_GRANTED});
    activity.onRequestPermissionsResult(1, phone, new int[0]);
    activity.onRequestPermissionsResult(1, phone, new int[] {PackageManager.PERMISSION_DENIED});
    activity.onRequestPermissionsResult(12, phone, new int[] {PackageManager.PERMISSION_DENIED});
    // messenger.sent records each outgoing message as channel, method and arguments, in send
    // order.
    assertEquals(
        List.of(
            "me.miritix.libs/api onRequestPermissionsResult true",
            "me.miritix.libs/api onRequestPermissionsResult false",
            "me.miritix.libs/api onRequestPermissionsResult false",
            "me.miritix.libs/api onRequestPermissionsResult false"),
        messenger.sent);
  }

  @Test
  public void permissionsByAliasOrFullName() {
    // camera is an alias for the CAMERA permission; requestPermission answers true at once and
    // uses request code 1.
    assertEquals(true, api("common", "requestPermission", "name", "camera").value);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    // hasPermission accepts the alias or the full permission name, and both give the same answer.
    assertEquals(false, api("common", "hasPermission", "name", "record_audio").value);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals(true, api("common", "hasPermission", "name", "record_audio").value);
    assertEquals(true, api("common", "hasPermission", "name", Manifest.permission.RECORD_AUDIO).value);
  }

  @Test
  public void deviceState() {
    assertTrue(((String) api("common", "getDownloadsDirectory").value).endsWith("/Download"));
    assertEquals(true, api("common", "isConnected").value);
    // The connectivity shadow starts with a connected network; with none active, isConnected
    // answers false.
    shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    assertEquals(false, api("common", "isConnected").value);

    // duration goes in the arguments map as an Integer, 0 here.
    assertEquals(true, api("common", "toast", "text", "Saved", "duration", 0).value);
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    // addSecureFlag sets FLAG_SECURE on the activity window, checked here by masking the window
    // flags.
    assertEquals(true, api("common", "addSecureFlag").value);
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }

  @Test
  public void filesGoThroughTheProvider() throws Exception {
    File file = new File(activity.getFilesDir(), "guide.pdf");
    Files.write(file.toPath(), new byte[] {1});
    // Expected content URI: the provider authority, the root segment, then the file's absolute
    // path, so any path on the device maps to a URI.
    String uri = "content://ir.miritix.demo.store.provider/root" + file.getAbsolutePath();

    assertEquals("application/pdf", api("common", "getMimeType", "path", file.getPath()).value);
    // openPdf starts a view intent carrying the content URI and the PDF type, never the raw file
    // path.
    assertEquals(true, api("common", "openPdf", "path", file.getPath()).value);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(uri, opened.getData().toString());
    assertEquals("application/pdf", opened.getType());

    assertEquals(true, api("common", "shareFile", "path", file.getPath(), "mime", "application/pdf").value);
    // shareFile goes through a chooser: the started activity's EXTRA_INTENT holds the send intent,
    // which carries the content URI as EXTRA_STREAM.
    Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(uri, shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());

    assertEquals(true, api("common", "shareText", "text", "hello").value);
    shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("hello", shared.getStringExtra(Intent.EXTRA_TEXT));

    Application application = activity.getApplication();
    // shareApp is started from the application context, so its intent is read from the application
    // shadow; it streams the installed APK at sourceDir through the same provider.
    assertEquals(true, api("common", "shareApp").value);
    shared = shadowOf(application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(
        "content://ir.miritix.demo.store.provider/root" + application.getApplicationInfo().sourceDir,
        shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());

    // With checkActivities on, starting an intent that nothing resolves throws
    // ActivityNotFoundException; openFile answers false instead of failing.
    shadowOf(application).checkActivities(true);
    assertEquals(false, api("common", "openFile", "path", file.getPath(), "mime", "x-unknown/type").value);
  }

  @Test
  public void wallpaperNeedsBothArgumentsAndAReadableFile() throws Exception {
    File image = new File(activity.getFilesDir(), "wall.png");
    try (FileOutputStream out = new FileOutputStream(image)) {
      // A real 4 by 4 PNG, so the file decodes as a bitmap.
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Both path and location are required, and a path that can't be read also answers false.
    assertEquals(false, api("common", "setWallpaper", "path", image.getPath()).value);
    assertEquals(false, api("common", "setWallpaper", "path", "/missing.png", "location", 1).value);
    // location 2 sets only the lock screen: the lock bitmap is set and the system one stays null.
    assertEquals(true, api("common", "setWallpaper", "path", image.getPath(), "location", 2).value);
    ShadowWallpaperManager wallpaper = shadowOf(WallpaperManager.getInstance(activity));
    assertNotNull(wallpaper.getBitmap(WallpaperManager.FLAG_LOCK));
    assertNull(wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM));
  }

  @Test
  public void intentsAndPackages() {
    Application application = activity.getApplication();
    // The type edit maps to ACTION_EDIT, with the uri as the intent data.
    assertEquals(true, api("common", "runIntent", "uri", "https://shop.test/a", "type", "edit").value);
    Intent started = shadowOf(application).getNextStartedActivity();
    assertEquals(Intent.ACTION_EDIT, started.getAction());
    assertEquals("https://shop.test/a", started.getDataString());
    // When the named package has no matching activity, the call answers false and starts nothing.
    assertEquals(false,
        api("common", "runIntent", "uri", "https://shop.test", "type", "view", "package", "com.absent").value);
    assertNull(shadowOf(application).getNextStartedActivity());

    assertEquals(true, api("common", "existPackage", "package", activity.getPackageName()).value);
    assertEquals(false, api("common", "existPackage", "package", "com.absent").value);

    // getIntentData flattens the launch intent: every extra becomes a string, so count 2 becomes
    // "2", and url keeps the scheme, host, path and query but drops the port and the fragment.
    activity.setIntent(
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.test:8080/item?id=3#top"))
            .putExtra("campaign", "winter")
            .putExtra("count", 2));
    assertEquals(
        Map.of("campaign", "winter", "count", "2", "url", "https://shop.test/item?id=3"),
        api("common", "getIntentData").value);
  }

  @Test
  public void fallThroughs() {
    // The payment and media groups answer notImplemented, as an unknown group does.
    assertEquals("notImplemented", api("payment", "pay").value);
    assertEquals("notImplemented", api("media", "play").value);
    assertEquals("notImplemented", api("other", "x").value);
    // tapsell never answers, so the reply keeps its initial none.
    assertEquals("none", api("tapsell", "show").value);
    // An unknown method in the common group answers success with null.
    assertNull(api("common", "other").value);
  }
}
