/*
 * Detects shakes from accelerometer readings and passes a running shake count to a listener. Each
 * reading is converted to total g-force. A spike above the threshold counts only if at least 500
 * ms have passed since the last counted shake, and the count restarts after 3000 ms with no shake.
 * startListening and stopListening register and unregister this detector, and the registered flag
 * makes repeated calls do nothing.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

	/**
	 * The threshold is in multiples of Earth gravity, so a device at rest, at about 1 g, never
	 * crosses it.
	 */
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
	private static final int SHAKE_SLOP_TIME_MS = 500;
	private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

	private Context context;

	private Sensor accelerometer;
	private SensorManager sensorManager;

	private long lastShakeTime;
	private int shakeCount;
	private ShakeListener listener;
	private boolean registered;

	public ShakeDetector(Context context) {
		this(context, null);
	}

	public ShakeDetector(Context context, ShakeListener listener) {
		this.context = context;
		this.listener = listener;
		this.sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (listener != null) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// acceleration expressed in multiples of earth gravity
			float gX = x / SensorManager.GRAVITY_EARTH;
			float gY = y / SensorManager.GRAVITY_EARTH;
			float gZ = z / SensorManager.GRAVITY_EARTH;
			// Example: a reading of (20, 20, 9.81) gives about (2.04, 2.04, 1.0) g, and sqrt(4.16
			// + 4.16 + 1.0) ≈ 3.05, which is above 2.7 and counts as a shake.
			float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);
			if (gForce > SHAKE_THRESHOLD_GRAVITY) {
				final long now = System.currentTimeMillis();
				// Spikes inside the slop window return before lastShakeTime is updated, so the 500
				// ms window is always measured from the last counted shake.
				if (lastShakeTime + SHAKE_SLOP_TIME_MS > now) {
					return;
				}
				// Since lastShakeTime starts at 0, the first shake always resets the count and
				// reports 1. A gap of more than 3000 ms likewise starts a new count.
				if (lastShakeTime + SHAKE_COUNT_RESET_TIME_MS < now) {
					shakeCount = 0;
				}
				lastShakeTime = now;
				shakeCount++;
				listener.onShake(shakeCount);
			}
		}
	}

	public void startListening() {
		if (hasAccelerometer() && sensorManager != null) {
			if (accelerometer != null) {
				// The flag prevents double registration. If registerListener throws, the flag
				// stays false, so a later call tries again.
				if (!registered) {
					try {
						sensorManager.registerListener(this, accelerometer,
								SensorManager.SENSOR_DELAY_NORMAL);
						registered = true;
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	public void stopListening() {
		if (sensorManager != null) {
			if (registered) {
				try {
					// This form of unregisterListener removes the listener from every sensor it
					// was registered on.
					sensorManager.unregisterListener(this);
					registered = false;
				} catch (Throwable e) {
				}
			}
		}
	}

	public boolean hasAccelerometer() {
		try {
			// This needs both a default accelerometer sensor and the declared system feature. Any
			// exception on the way yields false.
			return accelerometer != null
					&& context
					.getPackageManager()
					.hasSystemFeature(
							PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		} catch (Throwable ignored) {
		}
		return false;
	}

}
