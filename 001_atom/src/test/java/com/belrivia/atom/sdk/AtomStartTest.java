package com.belrivia.atom.sdk;

import static com.belrivia.atom.sdk.AtomTestSupport.app;
import static com.belrivia.atom.sdk.AtomTestSupport.rowCount;
import static com.belrivia.atom.sdk.AtomTestSupport.serve;
import static com.belrivia.atom.sdk.AtomTestSupport.startAndWait;
import static com.belrivia.atom.sdk.AtomTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.belrivia.atom.sdk.models.config.signals.utils.SignalManager;
import com.belrivia.atom.server.AtomServerStandIn;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Start, stop and what start sets going, each from Atom.start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AtomStartTest {

    /**
     * The cohort the tests expect back by id 7.
     */
    private static final String COHORT = "{\"id\":7,\"name\":\"everyone\",\"threshold\":0.5,\"history\":{}}";

    private AtomServerStandIn server;

    @Before
    public void setUp() {
        // The consent checks see a US SIM and network in every test here.
        AtomTestSupport.setCountry("us");
    }

    @After
    public void tearDown() {
        // Every test ends with the SDK stopped, so the next one starts from scratch.
        AtomTestSupport.stopAndWait();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startRunsWithServedConfiguration() throws Exception {
        server = serve("{\"shouldStart\":true,\"cohorts\":[" + COHORT + "]}");

        assertEquals(Boolean.TRUE, startAndWait("test-key"));

        assertEquals(AtomRuntime.State.RUNNING, AtomRuntime.getState());
        assertTrue(Atom.isConfigurationFetchSuccessful());
        assertEquals(1, Atom.getTotalCohorts());
        // Sessions are written in the background, so this waits rather than reading at once.
        assertTrue(waitFor(() -> rowCount("user_sessions") > 0));
        assertTrue(waitFor(() -> Atom.getCalculatedCohorts() != null && !Atom.getCalculatedCohorts().isEmpty()));
        assertEquals(7, Atom.getCalculatedCohorts().get(0).id());
        // One row for the one served cohort.
        assertTrue(waitFor(() -> rowCount("vrv_atom_cohortTimeStore") == 1));
    }

    @Test
    public void statusGettersReportTheStartedSdk() throws Exception {
        // The ad id is read when start runs, so it must be set before startAndWait.
        AdvertisingIdClient.id = "38400000-8cf0-11bd-b23e-10b96e40000d";
        try {
            server = serve("{\"shouldStart\":true,\"sendHistoryOnStart\":true,\"enableGyroscopeDataCollection\":true,"
                    + "\"accelerometerGyroscopeBatchSize\":20}");
            assertEquals(Boolean.TRUE, startAndWait("test-key"));

            // The ad id goes with the configuration request and into the device row.
            assertTrue(server.requests().get(0).query.contains("gaid=38400000-8cf0-11bd-b23e-10b96e40000d"));
            assertTrue(waitFor(() -> rowCount("vrv_atom_deviceStore") == 1));
            assertEquals(Pair.create(true, false), Atom.getAtomHistoryStatusConfiguration());
            // The map keeps its own types: the flag as the string "True" and the batch size as an
            // Integer.
            assertEquals("True", Atom.getAccelerometerGyroscopeData().get("GYROSCOPE"));
            assertEquals(20, Atom.getAccelerometerGyroscopeData().get("BATCH_SIZE"));
            assertEquals("3.8.0", Atom.getSDKVersion());
            assertTrue(waitFor(() -> Atom.getSignalManager() != null));
            // The start's reading is stored under today's index. The device has no gyroscope, so the
            // time stamp that a cohort update reads comes from that row alone.
            SignalManager reading = Atom.getSignalManager();
            assertTrue(waitFor(() -> rowCount("vrv_atom_device_signals") == 1));
            // Booleans are stored as "1" or "0", so the reading's flags are compared in that form.
            assertEquals(1, AtomTestSupport.queryInt("SELECT COUNT(*) FROM vrv_atom_device_signals WHERE time_index = 0"
                            + " AND battery_level = ? AND is_charging = ? AND connection_type = ?"
                            + " AND screen_brightness = ? AND is_saver_mode_on = ?",
                    String.valueOf(reading.getBatteryLevel()), reading.isCharging() ? "1" : "0",
                    reading.getConnectionType(), String.valueOf(reading.getScreenBrightness()),
                    reading.isSaverModeOn() ? "1" : "0"));
            assertEquals(0, rowCount("vrv_atom_gyroscope_signals"));
            // Cleared so the wait below sees stamps from this update, not ones left over from
            // start.
            Atom.timeStamps = null;
            Atom.updateCalculatedCohorts(true, app());
            assertTrue(waitFor(() -> Atom.getTimeStamps() != null && Atom.getTimeStamps().second != null));
        } finally {
            // Both are static and would carry into later tests.
            AdvertisingIdClient.id = null;
            Atom.gaID = null;
        }
    }

    @Test
    public void stopClosesSession() throws Exception {
        server = serve("{\"shouldStart\":true}");
        assertEquals(Boolean.TRUE, startAndWait("test-key"));
        assertTrue(waitFor(() -> rowCount("user_sessions") > 0));
        // Gives the session over a second before stop, so the closing write adds at least 1 to
        // usage_seconds.
        Thread.sleep(1100);

        assertEquals(Boolean.TRUE, AtomTestSupport.stopAndWait());

        assertTrue(Atom.isAtomDisabled());
        // Closing writes the time since the last tick into the session row.
        assertTrue(AtomTestSupport.queryInt("SELECT SUM(usage_seconds) FROM user_sessions") >= 1);
    }

    @Test
    public void flingOnStartedActivityIsLoggedAsSwipe() throws Exception {
        server = serve("{\"shouldStart\":true,\"enableGestureCollection\":true}");
        assertEquals(Boolean.TRUE, startAndWait("test-key"));

        // Made after start, so the activity is created while gesture collection is on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        long t = SystemClock.uptimeMillis();
        // The gesture moves 300 px right and 10 px down in 40 ms, so the horizontal movement
        // dominates.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 305, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 350, 310, 0));

        // ShadowLog captures android.util.Log output.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "Swiped Right".equals(log.msg)));
    }

    @Test
    public void enabledAccelerometerStoresSensorRows() throws Exception {
        SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before start, which is when the SDK registers for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        server = serve("{\"shouldStart\":true,\"enableAccelerometerDataCollection\":true,"
                + "\"accelerometerGyroscopeFrequency\":50,\"accelerometerGyroscopeMaxLimit\":3000,"
                + "\"accelerometerGyroscopeBatchSize\":100,\"accelerometerGyroscopeMaxBatchLimitMs\":60000}");
        assertEquals(Boolean.TRUE, startAndWait("test-key"));

        for (int i = 0; i < 100; i++) {
            SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{i, 0, 9.8f})
                    .setTimestamp(i * 1_000_000L).build();
            shadowOf(sensorManager).sendSensorEventToListeners(event);
            Thread.sleep(2); // rows are keyed by the wall-clock millisecond of the sample
        }

        // One row for each sample works only because each sample falls on a different millisecond.
        assertTrue(waitFor(() -> rowCount("vrv_atom_accelerometer_signals") == 100));
        // A cohort update stamps the time of the latest signal row.
        Atom.updateCalculatedCohorts(true, app());
        assertTrue(waitFor(() -> Atom.getTimeStamps() != null && Atom.getTimeStamps().second != null));
    }
}
