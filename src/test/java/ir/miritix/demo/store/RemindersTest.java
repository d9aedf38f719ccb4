/*
 * Checks how the reminder channel keeps two SharedPreferences stores: the app's current list and
 * the notifications plugin's scheduled_notifications list. Each store is a JSON array saved under
 * a key equal to its file name. checkpoint merges the plugin list into the current one and arms
 * alarms, recover rebuilds the plugin list from the current one, and remove and clear edit only
 * the current one. Helpers build entries in the plugin's shape and read back the stores and the
 * AlarmManager alarms.
 */
package ir.miritix.demo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class RemindersTest extends AppTest {
  private static final String CURRENT = "miritix_reminder_schedules_v2";
  private static final String PLUGIN = "scheduled_notifications";
  /**
   * Taken once per test instance, so every offset below is relative to the start of the test.
   */
  private final Instant now = Instant.ofEpochMilli(System.currentTimeMillis());

  private static String local(Instant instant) {
    // Entries hold UTC wall-clock times with no offset, matching their timeZoneName, so each one
    // turns back into the same instant.
    return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(instant.atZone(ZoneOffset.UTC));
  }

  /** An entry as the notifications plugin stores it; payload null leaves the payload out. */
  private static JSONObject entry(int id, Instant at, String payload) throws Exception {
    JSONObject entry = new JSONObject().put("id", id).put("timeZoneName", "UTC")
        .put("scheduledDateTime", local(at));
    return payload == null ? entry : entry.put("payload", payload);
  }

  private static JSONObject reminder(int id, Instant at, String repeat) throws Exception {
    // A reminder is an entry whose payload is JSON holding the epoch millisecond at and the repeat
    // kind.
    return entry(id, at, new JSONObject().put("at", at.toEpochMilli()).put("repeat", repeat).toString());
  }

  private void write(String store, JSONObject... entries) {
    // commit writes at once, so the channel reads the new value on its next call.
    activity.getSharedPreferences(store, Context.MODE_PRIVATE).edit()
        .putString(store, new JSONArray(List.of(entries)).toString()).commit();
  }

  private JSONArray read(String store) throws Exception {
    // A store that was never written reads as an empty array.
    return new JSONArray(activity.getSharedPreferences(store, Context.MODE_PRIVATE).getString(store, "[]"));
  }

  private List<Long> alarms() {
    List<Long> times = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm alarm :
        shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      times.add(alarm.getTriggerAtMs());
    }
    return times;
  }

  @Test
  public void checkpointMergesThePluginStoreAndArmsEveryEntry() throws Exception {
    Instant later = now.plus(Duration.ofHours(5));
    // Id 2 is in both stores with different times and payloads; the current store ends with the
    // plugin's version, which has no payload, and the plugin store ends with both ids.
    write(CURRENT, reminder(1, later, "none"), entry(2, later, "old"));
    write(PLUGIN, entry(2, later.plusSeconds(60), null));
    assertNull(call("miritix/reminders", "checkpoint", null).value);
    JSONArray current = read(CURRENT);
    assertEquals(2, current.length());
    assertFalse(current.getJSONObject(1).has("payload"));
    assertEquals(2, read(PLUGIN).length());
    // Both entries are armed, and id 2 is armed at the plugin's time, one minute after later.
    assertEquals(List.of(later.toEpochMilli(), later.plusSeconds(60).toEpochMilli()), alarms());
  }

  @Test
  public void recoverMovesRepeatsOnAndDropsPastOneOffs() throws Exception {
    // Worked numbers: a daily reminder 3 days 1 hour in the past moves on by 4 days to 23 hours
    // ahead; a weekly one 14 days 1 hour back moves on by 21 days to 6 days 23 hours ahead.
    Instant daily = now.minus(Duration.ofDays(3).plusHours(1));
    Instant weekly = now.minus(Duration.ofDays(14).plusHours(1));
    // The one-off reminder a minute in the past is dropped from both stores, leaving 2 entries.
    write(CURRENT, reminder(1, daily, "daily"), reminder(2, weekly, "weekly"),
        reminder(3, now.minusSeconds(60), "none"));
    write(PLUGIN, reminder(3, now.minusSeconds(60), "none"));
    assertNull(call("miritix/reminders", "recover", null).value);

    JSONArray current = read(CURRENT);
    assertEquals(2, current.length());
    // recover writes the same array to both stores.
    assertEquals(current.toString(), read(PLUGIN).toString());
    JSONObject first = current.getJSONObject(0);
    assertEquals(local(daily.plus(Duration.ofDays(4))), first.getString("scheduledDateTime"));
    // A daily entry is marked Time, a weekly one DayOfWeekAndTime, and the payload gains the
    // timezone.
    assertEquals("Time", first.getString("matchDateTimeComponents"));
    assertEquals("UTC", new JSONObject(first.getString("payload")).getString("timezone"));
    JSONObject second = current.getJSONObject(1);
    assertEquals(local(weekly.plus(Duration.ofDays(21))), second.getString("scheduledDateTime"));
    assertEquals("DayOfWeekAndTime", second.getString("matchDateTimeComponents"));
  }

  @Test
  public void unarmedEntriesStayStored() throws Exception {
    Instant later = now.plus(Duration.ofHours(1));
    // The payload flag exact marks an entry that needs an exact alarm.
    JSONObject exact = entry(2, later, new JSONObject().put("at", later.toEpochMilli())
        .put("repeat", "none").put("exact", true).toString());
    write(CURRENT, reminder(1, later, "none"), exact);
    // With exact alarms refused, recover leaves the exact entry out of the plugin store but keeps
    // the other one.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    call("miritix/reminders", "recover", null);
    assertEquals(1, read(PLUGIN).length());
    assertEquals(1, read(PLUGIN).getJSONObject(0).getInt("id"));

    // With notifications disabled, the plugin store is emptied while the current store still keeps
    // both entries.
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    call("miritix/reminders", "recover", null);
    assertEquals(0, read(PLUGIN).length());
    assertEquals(2, read(CURRENT).length());
  }

  @Test
  public void removeAndClearTouchOnlyTheCurrentStore() throws Exception {
    Instant later = now.plus(Duration.ofHours(1));
    write(CURRENT, reminder(1, later, "none"), reminder(2, later, "none"));
    write(PLUGIN, reminder(1, later, "none"));
    // remove takes the id as an Integer; the String "2" below answers the error code
    // reminder_recovery and removes nothing.
    assertNull(call("miritix/reminders", "remove", 1).value);
    assertEquals(2, read(CURRENT).getJSONObject(0).getInt("id"));
    assertEquals("error reminder_recovery", call("miritix/reminders", "remove", "2").value);
    assertEquals(1, read(CURRENT).length());
    // clear empties only the current store; the plugin store keeps its entry.
    assertNull(call("miritix/reminders", "clear", null).value);
    assertEquals(0, read(CURRENT).length());
    assertEquals(1, read(PLUGIN).length());
  }
}
