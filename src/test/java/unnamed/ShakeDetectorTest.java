/*
 * Feeds accelerometer readings to a ShakeDetector through Robolectric's shadow sensor manager and
 * checks the running shake counts that the detector passes to its listener. A jolt counts once, a
 * second jolt inside the slop adds nothing, and a jolt 600 ms later counts again. Stopping must
 * remove the detector as a listener.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    @Test
    public void countsShakesAboveThresholdOncePerSlop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The feature flag and the added sensor give the detector an accelerometer to register
        // with; without them the shadow manager has none.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensorManager = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensorManager.addSensor(accelerometer);

        final List<Integer> counts = new ArrayList<>();
        ShakeDetector detector = new ShakeDetector(context, counts::add);
        detector.startListening();

        float g = SensorManager.GRAVITY_EARTH;
        // at rest (1 g), then a 3 g jolt, then another inside the 500 ms slop
        send(shadowSensorManager, accelerometer, 0, 0, g);
        // (2g, 2g, g) has a magnitude of √(4 + 4 + 1) g = 3 g.
        send(shadowSensorManager, accelerometer, 2 * g, 2 * g, g);
        send(shadowSensorManager, accelerometer, 2 * g, 2 * g, g);
        // Only the first jolt counts; the second arrives within 500 ms, and the listener receives
        // the running total, so the list holds just 1.
        assertEquals(Arrays.asList(1), counts);

        // A real sleep is used so that the next event falls outside the 500 ms slop.
        Thread.sleep(600);
        // (3g, 0, 0) is again 3 g in magnitude, now past the slop, so the count rises to 2.
        send(shadowSensorManager, accelerometer, 3 * g, 0, 0);
        assertEquals(Arrays.asList(1, 2), counts);

        detector.stopListening();
        assertFalse(shadowSensorManager.hasListener(detector));
    }

    private static void send(ShadowSensorManager manager, Sensor sensor, float x, float y, float z) {
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }
}
