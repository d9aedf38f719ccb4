// Stand-in for a sensors plugin: its five stream handlers, each with the sensor it streams, the
// sampling period, and the listener that is registered while Dart listens (null otherwise).
package sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class SensorChannels {
  public final StreamHandler accelerometerStreamHandler;
  public final StreamHandler magnetometerStreamHandler;
  public final StreamHandler userAccelStreamHandler;
  public final StreamHandler gyroscopeStreamHandler;
  public final StreamHandler barometerStreamHandler;

  public SensorChannels(Context context) {
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    accelerometerStreamHandler = new StreamHandler(sensorManager, Sensor.TYPE_ACCELEROMETER);
    magnetometerStreamHandler = new StreamHandler(sensorManager, Sensor.TYPE_MAGNETIC_FIELD);
    userAccelStreamHandler = new StreamHandler(sensorManager, Sensor.TYPE_LINEAR_ACCELERATION);
    gyroscopeStreamHandler = new StreamHandler(sensorManager, Sensor.TYPE_GYROSCOPE);
    barometerStreamHandler = new StreamHandler(sensorManager, Sensor.TYPE_PRESSURE);
  }

  public static final class StreamHandler {
    public final SensorManager sensorManager;
    public final Sensor sensor;
    public int samplingPeriod = SensorManager.SENSOR_DELAY_NORMAL;
    /**
     * This stub has no onListen or onCancel, so nothing sets listener; the plugin's handler
     * registers it there as Flutter's EventChannel.StreamHandler.
     */
    public SensorEventListener listener;

    StreamHandler(SensorManager sensorManager, int type) {
      this.sensorManager = sensorManager;
      this.sensor = sensorManager.getDefaultSensor(type);
    }
  }
}
