// Stand-in for a local notifications plugin's boot receiver: it re-arms, with AlarmManager, every
// entry of the plugin's "scheduled_notifications" store at its "scheduledDateTime" (a local date
// and time) in its "timeZoneName". Showing the notification when an alarm fires is the plugin's.
package com.dexterous.flutterlocalnotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledNotificationBootReceiver extends BroadcastReceiver {
  private static final String STORE = "scheduled_notifications";

  @Override
  public void onReceive(Context context, Intent intent) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    try {
      JSONArray entries =
          new JSONArray(
              context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(STORE, "[]"));
      for (int index = 0; index < entries.length(); index++) {
        JSONObject entry = entries.getJSONObject(index);
        long at =
            LocalDateTime.parse(entry.getString("scheduledDateTime"))
                .atZone(ZoneId.of(entry.getString("timeZoneName")))
                .toInstant()
                .toEpochMilli();
        Intent notification =
            new Intent(STORE).setPackage(context.getPackageName()).putExtra("details", entry.toString());
        // This stub always arms an inexact set and ignores matchDateTimeComponents, while the
        // plugin picks exact or inexact alarms by each entry's schedule mode.
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            at,
            PendingIntent.getBroadcast(
                context,
                entry.getInt("id"),
                notification,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
