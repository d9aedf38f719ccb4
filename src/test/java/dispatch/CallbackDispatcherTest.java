/*
 * Robolectric tests for CallbackDispatcher, where an integer kind together with a target picks the
 * role one instance plays. The roles tested are player-event delivery, stats tracking, success
 * routing, SEI caption reading, content commits, time-to-index mapping and sensor sampling-period
 * calls. Each test builds dispatchers, drives them as the framework would, and checks what reached
 * the target. The shared seen list records delivered values in call order, so each equality check
 * also proves order and that every dispatch fired exactly once.
 */
package dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analytics.EventContext;
import analytics.PlaybackStatsTracker;
import android.content.ClipDescription;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.inputmethod.InputConnection;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import caption.CaptionOutputs;
import credentials.ResponseHandler;
import credentials.ResultHandler;
import credentials.SuccessHandler;
import extractor.StreamInfo;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import load.LoadTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import player.AudioAttrs;
import player.PlaybackParams;
import player.PlayerListener;
import player.TimedMetadata;
import player.TrackMetadata;
import sensors.SensorChannels;
import source.LoadInfo;
import text.CueList;
import util.ByteReader;
import widget.EditorView;

@RunWith(RobolectricTestRunner.class)
public class CallbackDispatcherTest {
  /**
   * JUnit makes a new instance for each test method, so seen starts empty in every test.
   */
  private final List<Object> seen = new ArrayList<>();

  @Test
  public void playerEventsReachTheirListenerCallbacks() {
    PlayerListener listener = new PlayerListener() {
      @Override public void onMediaMetadataChanged(TrackMetadata metadata) { seen.add(metadata); }
      @Override public void onAudioAttributesChanged(AudioAttrs attributes) { seen.add(attributes); }
      @Override public void onCues(CueList cues) { seen.add(cues); }
      @Override public void onCues(List<?> cues) { seen.add(cues); }
      @Override public void onMetadata(TimedMetadata metadata) { seen.add(metadata); }
    };
    PlayerState state = new PlayerState();
    state.snapshot = new PlayerState.Snapshot();
    state.snapshot.mediaMetadata = new TrackMetadata();
    // The index doubles as the kind: the PlayerState at 3 is unwrapped to its snapshot's metadata,
    // and the other targets are delivered as they are.
    Object[] targets = {new TrackMetadata(), new AudioAttrs(), new CueList(), state, new TimedMetadata(), List.of()};
    for (int kind = 0; kind < targets.length; kind++) {
      // This form takes a context, the target, and then the kind.
      new CallbackDispatcher(new EventContext(), targets[kind], kind).invoke(listener);
    }
    // The fourth expected entry is the snapshot's metadata, not the state itself, which checks the
    // unwrapping of kind 3.
    assertEquals(List.of(targets[0], targets[1], targets[2], state.snapshot.mediaMetadata, targets[4], targets[5]), seen);
  }

  @Test
  public void statsTrackerTakesParamsTotalsAndFormat() {
    PlaybackStatsTracker tracker = new PlaybackStatsTracker();
    PlaybackParams params = new PlaybackParams();
    // Kind 7 stores the params object itself, which is checked by identity below.
    new CallbackDispatcher(7, params).invoke(tracker);
    CountDelta delta = new CountDelta();
    delta.count = 2;
    delta.amount = 300;
    // Sent twice to show that kind 8 adds to the totals rather than replacing them: 2 + 2 = 4 and
    // 300 + 300 = 600.
    new CallbackDispatcher(8, delta).invoke(tracker);
    new CallbackDispatcher(8, delta).invoke(tracker);
    LoadInfo loadInfo = new LoadInfo();
    loadInfo.format = "video/avc";
    // Both this load-error event and the next event carry the same LoadInfo, so the tracker's
    // format has to end up as its value.
    new CallbackDispatcher(new EventContext(), new LoadTask(), loadInfo, new IOException(), false).invoke(tracker);
    new CallbackDispatcher(new EventContext(), loadInfo, 5_000L).invoke(tracker);
    assertSame(params, tracker.playbackParams);
    assertEquals(4, tracker.totalCount);
    assertEquals(600, tracker.totalAmount);
    assertEquals("video/avc", tracker.format);
  }

  @Test
  public void successGoesToTheHandlerOfItsKind() {
    // Kinds 21, 22, 23, 25 and 30 each route onSuccess to a different callback interface; the cast
    // picks the interface, and the prefix shows which one ran.
    new CallbackDispatcher(21, (SuccessHandler) r -> seen.add("success " + r)).onSuccess(1);
    new CallbackDispatcher(22, (ResultHandler) r -> seen.add("result " + r)).onSuccess(2);
    new CallbackDispatcher(23, (ResponseHandler) r -> seen.add("response " + r)).onSuccess(3);
    new CallbackDispatcher(25, (callback.ValueHandler) r -> seen.add("value " + r)).onSuccess(4);
    new CallbackDispatcher(30, (action.ValueAction) r -> seen.add("action " + r)).onSuccess(5);
    assertEquals(List.of("success 1", "result 2", "response 3", "value 4", "action 5"), seen);
  }

  @Test
  public void captionPayloadsGoToEveryOutput() {
    // A caption (type 4, 2 bytes), a type 260 message coded as 0xFF 0x05, another caption, the stop bit.
    byte[] sei = {4, 2, 0x11, 0x22, (byte) 0xFF, 5, 1, 0x33, 4, 1, 0x44, (byte) 0x80};
    CaptionOutputs outputs = new CaptionOutputs();
    outputs.outputs.add((timeUs, payload) -> seen.add(timeUs + ":" + payload.length + ":" + payload[0]));
    outputs.outputs.add((timeUs, payload) -> seen.add("second"));
    // Trace: type 4 with size 2 takes 0x11 0x22; type 260 with size 1 takes 0x33; type 4 with size
    // 1 takes 0x44; then 0x80 is left alone when one byte remains.
    ByteReader one = new ByteReader(sei);
    // Kind 12 reads one message: the first caption, whose first byte 0x11 prints as 17. Every
    // output gets it in list order.
    new CallbackDispatcher(12, outputs).consume(9L, one);
    assertEquals(List.of("9:2:17", "second"), seen);
    // Two header bytes plus two payload bytes leave the reader at position 4.
    assertEquals(4, one.position);
    seen.clear();
    // Kind 13 reads every message from a fresh reader. The type 260 message is consumed but not
    // output, so 0x44, printed as 68, arrives second.
    new CallbackDispatcher(13, outputs).consume(9L, new ByteReader(sei));
    assertEquals(List.of("9:2:17", "second", "9:1:68", "second"), seen);
  }

  @Test
  public void committedContentIsOfferedWithTheInputInfo() {
    Context context = RuntimeEnvironment.getApplication();
    EditorView view = new EditorView(context);
    List<ContentInfo> offered = new ArrayList<>();
    // A one-element array lets the listener lambda change its answer between the two commits.
    boolean[] takeIt = {true};
    view.setOnReceiveContentListener(new String[] {"image/*"}, (v, payload) -> {
      offered.add(payload);
      // Returning null means the listener took the whole payload; returning the payload means it
      // took none of it.
      return takeIt[0] ? null : payload;
    });
    InputContentInfoCompat info = new InputContentInfoCompat(
        Uri.parse("content://images/1"), new ClipDescription("sticker", new String[] {"image/png"}),
        Uri.parse("https://shop.test/sticker"));
    Bundle opts = new Bundle();
    opts.putString("from", "keyboard");
    // Kind 0 with an EditorView target gives a dispatcher whose commitContent feeds the view's
    // content receiver.
    CallbackDispatcher dispatcher = new CallbackDispatcher(0, view);

    // commitContent reports true only when the view consumed the payload, as the false result
    // after takeIt flips shows.
    assertTrue(dispatcher.commitContent(
        new ContentCommit(info), InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, opts));
    ContentInfo payload = offered.get(0);
    assertEquals(ContentInfo.SOURCE_INPUT_METHOD, payload.getSource());
    assertEquals(Uri.parse("content://images/1"), payload.getClip().getItemAt(0).getUri());
    assertEquals(Uri.parse("https://shop.test/sticker"), payload.getLinkUri());
    assertEquals("keyboard", payload.getExtras().getString("from"));
    // The input content info is added to the payload's extras under the androidx key, while the
    // caller's own bundle is checked next to be left unmodified.
    assertSame(info.unwrap(), payload.getExtras().getParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO"));
    assertFalse(opts.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"));

    takeIt[0] = false;
    assertFalse(dispatcher.commitContent(new ContentCommit(info), 0, null));
    // With no grant flag and null options, the payload carries no extras at all, not even the
    // input content info.
    assertNull(offered.get(1).getExtras());
  }

  @Test
  public void timeMapsToAClampedSampleIndex() {
    StreamInfo info = new StreamInfo();
    info.sampleRate = 44_100;
    info.totalSamples = 200_000;
    CallbackDispatcher dispatcher = new CallbackDispatcher(0, info);
    // 2.5 s × 44,100 = 110,250 samples.
    assertEquals(110_250, dispatcher.timeUsToIndex(2_500_000));
    // 60 s gives 2,646,000, which is clamped to the last index, totalSamples - 1 = 199,999.
    assertEquals(199_999, dispatcher.timeUsToIndex(60_000_000));
    // A negative time is clamped to index 0.
    assertEquals(0, dispatcher.timeUsToIndex(-1));
  }

  @Test
  public void samplingPeriodReRegistersOnlyAListeningHandler() {
    Context context = RuntimeEnvironment.getApplication();
    SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // Both sensors are added to the shadow manager before SensorChannels is built from the same
    // context.
    shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    SensorChannels plugin = new SensorChannels(context);
    SensorEventListener listener = new SensorEventListener() {
      @Override public void onSensorChanged(SensorEvent event) {}
      @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
    // Only the accelerometer handler gets a listener, registered directly with the manager; the
    // gyroscope handler has none.
    plugin.accelerometerStreamHandler.listener = listener;
    manager.registerListener(listener, plugin.accelerometerStreamHandler.sensor, 3);
    // Kind 3 with a SensorChannels target handles the sampling-period method calls.
    CallbackDispatcher dispatcher = new CallbackDispatcher(3, plugin);
    List<Object> replies = new ArrayList<>();
    MethodChannel.Result result = new MethodChannel.Result() {
      @Override public void success(Object value) { replies.add(value); }
      @Override public void error(String code, String message, Object details) { replies.add(code); }
      @Override public void notImplemented() { replies.add("notImplemented"); }
    };

    // The accelerometer has a listener, so its new period applies to a live registration; the
    // gyroscope only stores its period; an unknown method falls through to notImplemented.
    dispatcher.onMethodCall(new MethodCall("setAccelerationSamplingPeriod", 20_000), result);
    dispatcher.onMethodCall(new MethodCall("setGyroscopeSamplingPeriod", 5_000), result);
    dispatcher.onMethodCall(new MethodCall("setOtherSamplingPeriod", 5_000), result);
    assertEquals(20_000, plugin.accelerometerStreamHandler.samplingPeriod);
    assertEquals(5_000, plugin.gyroscopeStreamHandler.samplingPeriod);
    // Re-registering must leave exactly one registration, still on the accelerometer sensor, and
    // must add none for the idle gyroscope.
    assertTrue(shadowOf(manager).hasListener(listener, plugin.accelerometerStreamHandler.sensor));
    assertEquals(List.of(listener), shadowOf(manager).getListeners());
    // The two handled calls reply success with null.
    assertArrayEquals(new Object[] {null, null, "notImplemented"}, replies.toArray());
  }
}
