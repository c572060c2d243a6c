/*
 * Process-wide accelerometer listener that stops the current screen recording on a shake.
 * getInstance keeps one detector bound to the application context. start registers it for
 * accelerometer events at UI rate, stop unregisters it, and both are guarded by the running flag.
 * Each event's magnitude minus gravity is compared with the threshold, and a further trigger
 * within 1.5 seconds of the last one is ignored.
 */
package screen.recorder.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import screen.recorder.modules.screen.ScreenRecordManager;

/**
 * Accelerometer shake detection while recording: a shake stops the recording.
 * start/stop are idempotent.
 */
public final class ShakeDetector implements SensorEventListener {

    /** Acceleration (m/s^2, gravity removed) that counts as a shake. */
    private static final float SHAKE_THRESHOLD = 15f;
    /** Shakes closer together than this count once. */
    private static final long SHAKE_INTERVAL_MS = 1500;

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built detector
     * to other threads.
     */
    private static volatile ShakeDetector instance;

    private final Context context;
    private final SensorManager sensorManager;
    private boolean running;
    private long lastShakeTime;

    private ShakeDetector(Context context) {
        // Keeps the application context so the singleton does not hold an activity alive.
        this.context = context.getApplicationContext();
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static ShakeDetector getInstance(Context context) {
        if (instance == null) {
            synchronized (ShakeDetector.class) {
                if (instance == null) {
                    instance = new ShakeDetector(context);
                }
            }
        }
        return instance;
    }

    public synchronized void start() {
        // With no sensor service, or further on no accelerometer, start returns quietly and
        // running stays false.
        if (running || sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            return;
        }
        // running takes the registration result, so a failed registration leaves the detector
        // stopped and a later start tries again.
        running = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        sensorManager.unregisterListener(this);
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isListening() {
        return running;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // At rest the magnitude is about gravity, so acceleration is near 0. A reading of (20, 5,
        // 10) has magnitude 22.9, minus 9.81 is 13.1, which is under 15. A reading of (25, 5, 10)
        // gives 27.4 minus 9.81, or 17.6, which counts as a shake.
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // lastShakeTime starts at 0, so the first shake always passes the interval test.
        if (acceleration > SHAKE_THRESHOLD && now - lastShakeTime > SHAKE_INTERVAL_MS) {
            lastShakeTime = now;
            ScreenRecordManager.getInstance(context).stopRecording();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
