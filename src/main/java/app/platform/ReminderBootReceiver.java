/*
 * Merges reminder schedules from two private preference stores, moves each entry's time forward or
 * drops it, and hands the result to the notification plugin's boot receiver. rescheduleAll loads
 * both JSON lists by id, saves the merge, then builds a full list and a pending list. It writes
 * both back and only then calls the receiver. Each list is stored as one JSON array string under a
 * key equal to its preference file name.
 */
package app.platform;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.dexterous.flutterlocalnotifications.ScheduledNotificationBootReceiver;

import ir.miritix.demo.store.MainActivity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ReminderBootReceiver extends BroadcastReceiver {
  private static final String CURRENT_PREFERENCES = "miritix_reminder_schedules_v2";
  private static final String PLUGIN_PREFERENCES = "scheduled_notifications";
  public static final int DEFAULT_FLAG = 0;

  @SneakyThrows
  public static LinkedHashMap<Integer, JSONObject> loadSchedules(
      MainActivity activity, String preferencesName) {
    SharedPreferences preferences =
        activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    // A missing key parses as an empty array. Every element needs an integer id or parsing throws.
    // When two elements share an id, the later one wins but keeps the first one's position.
    JSONArray schedules = new JSONArray(preferences.getString(preferencesName, "[]"));
    LinkedHashMap<Integer, JSONObject> result = new LinkedHashMap<>();
    for (int index = 0; index < schedules.length(); index += 1) {
      JSONObject details = schedules.getJSONObject(index);
      result.put(details.getInt("id"), details);
    }
    return result;
  }

  @SneakyThrows
  public static synchronized void rescheduleAll(MainActivity activity) {
    LinkedHashMap<Integer, JSONObject> notifications =
        loadSchedules(activity, CURRENT_PREFERENCES);
    // Plugin entries overwrite current entries with the same id.
    notifications.putAll(loadSchedules(activity, PLUGIN_PREFERENCES));
    saveSchedules(activity, CURRENT_PREFERENCES, notifications);

    // Re-reading gives fresh JSONObject instances, which this pass edits in place.
    LinkedHashMap<Integer, JSONObject> schedules = loadSchedules(activity, CURRENT_PREFERENCES);
    LinkedHashMap<Integer, JSONObject> pending = new LinkedHashMap<>();

    NotificationManager notificationManager =
        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    boolean notificationEnabled = notificationManager.areNotificationsEnabled();
    AlarmManager alarmManager =
        (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    boolean exactAlarmEnabled =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || alarmManager.canScheduleExactAlarms();
    Instant now = Instant.now();
    // Ids are copied to an array because entries are removed from schedules inside the loop.
    Integer[] ids = schedules.keySet().toArray(new Integer[0]);
    for (Integer id : ids) {
      JSONObject details = schedules.get(id);
      JSONObject payload;
      try {
        payload = new JSONObject(details.optString("payload", "{}"));
      } catch (Exception ignored) {
        // Entries with an unparsable payload, or without at or repeat, go to the plugin unchanged,
        // whatever the permission state.
        pending.put(id, details);
        continue;
      }
      if (!payload.has("at") || !payload.has("repeat")) {
        pending.put(id, details);
        continue;
      }

      Instant firstAt = Instant.ofEpochMilli(payload.getLong("at"));
      String repeat = payload.getString("repeat");
      if (repeat.equals("daily")) {
        details.put("matchDateTimeComponents", "Time");
      } else if (repeat.equals("weekly")) {
        details.put("matchDateTimeComponents", "DayOfWeekAndTime");
      } else {
        details.remove("matchDateTimeComponents");
      }
      // A one-shot reminder at or before now is dropped from both lists.
      if (repeat.equals("none") && !firstAt.isAfter(now)) {
        schedules.remove(id);
        continue;
      }

      // A missing or unknown zone throws out of the whole pass, after the merge was already saved.
      String zoneName = details.getString("timeZoneName");
      ZoneId zone = ZoneId.of(zoneName);
      if (!payload.has("timezone")) {
        payload.put("timezone", zone.getId());
        details.put("payload", payload.toString());
      }
      ZonedDateTime scheduled = firstAt.atZone(zone);
      // Repeating reminders in the past move to their next occurrence.
      if (!repeat.equals("none") && !firstAt.isAfter(now)) {
        scheduled = now.atZone(zone).toLocalDate().atTime(scheduled.toLocalTime()).atZone(zone);
        if (repeat.equals("weekly")) {
          // Example: first at Monday 09:00, now Thursday 10:00. Scheduled becomes Thursday 09:00,
          // and (1 - 4 + 7) % 7 = 4 moves it to Monday. On Monday at 10:00 the delta is 0 and the
          // time has passed, so seven days are added below.
          int delta =
              (firstAt.atZone(zone).getDayOfWeek().getValue()
                      - scheduled.getDayOfWeek().getValue()
                      + 7)
                  % 7;
          scheduled = scheduled.plusDays(delta);
        }
        // Daily example: first at 08:00, now 10:00 gives today 08:00, which has passed, so
        // tomorrow 08:00.
        if (!scheduled.toInstant().isAfter(now)) {
          scheduled = scheduled.plusDays(repeat.equals("weekly") ? 7 : 1);
        }
      }
      // Stored as wall-clock time in the entry's zone, without offset.
      details.put(
          "scheduledDateTime",
          DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(scheduled));
      // Entries stay in the full list either way. They reach the plugin only when notifications
      // are on and, for exact ones, when exact alarms are allowed. A missing exact flag counts as
      // false.
      if (notificationEnabled
          && (!payload.optBoolean("exact") || exactAlarmEnabled)) {
        pending.put(id, details);
      }
    }

    saveSchedules(activity, CURRENT_PREFERENCES, schedules);
    saveSchedules(activity, PLUGIN_PREFERENCES, pending);
    new ScheduledNotificationBootReceiver()
        .onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
  }

  public static void saveSchedules(
      MainActivity activity,
      String preferencesName,
      LinkedHashMap<Integer, JSONObject> schedules) {
    JSONArray values = new JSONArray();
    for (JSONObject details : schedules.values()) values.put(details);
    // commit writes synchronously and reports failure, which becomes an exception.
    if (!activity
        .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        .edit()
        .putString(preferencesName, values.toString())
        .commit()) {
      throw new IllegalStateException("Cannot persist reminder schedules");
    }
  }
}
