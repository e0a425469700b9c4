package com.belrivia.atom.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belrivia.atom.sdk.AtomRuntime;
import com.belrivia.atom.sdk.models.FlushTable;
import com.belrivia.atom.sdk.models.UserSessionData;
import com.belrivia.atom.sdk.models.cohorts.mlmodel.GenericMLQueryModel;
import com.belrivia.atom.sdk.models.config.ConfigCohort;
import com.belrivia.atom.sdk.models.config.FeatureVector;
import com.belrivia.atom.sdk.rules.matchers.MlModelMatcher;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The database jobs through AtomDB and the real DatabaseManager on Robolectric's SQLite, each
 * started on a fresh install as Atom and AtomRuntime start them.
 */
@RunWith(RobolectricTestRunner.class)
public class AtomDBTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Fresh helper for this test's app folder.
        DatabaseHelper.resetInstance();
        // Opens the database as a fresh install would.
        AtomDB.initialise(false, context, null);
    }

    @After
    public void tearDown() {
        // Stops the timer first, so no tick writes while the database closes.
        AtomRuntime.stopAtom(null);
        AtomDB.close(new Date(), null);
        DatabaseHelper.resetInstance();
    }

    @Test
    public void timerTicksKeepOneSessionRowAndHistoryIsHandedOnOutsideTheLock() throws Exception {
        AtomRuntime.initialise();
        AtomRuntime.startAtom(context);
        // The timer's first tick runs from the main looper.
        shadowOf(Looper.getMainLooper()).idle(); // first tick: a new session
        waitUntil(() -> rows().size() == 1);

        // a minute of use since that tick, written by the next one
        AtomRuntime.writeUsageTime = new Date(Calendar.getInstance().getTimeInMillis() - 60_000);
        // One interval on the paused looper fires exactly the next tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AtomRuntime.getUsageWriteInterval()));
        waitUntil(() -> rows().get(0).getSessionTime() >= 60);

        List<UserSessionData> rows = rows();
        assertEquals(1, rows.size());
        UserSessionData row = rows.get(0);
        assertEquals("a later tick keeps the count", 1, row.getSessionCount());
        assertEquals(0, row.getDayIndex());
        // Four slots of six hours each. For example, 14:00 gives 14 / 6 = 2.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 6, row.getSlotIndex());
        assertTrue(row.getUserSessionDBS().isEmpty());

        // a consumer that waits for a session write must not hold the user_sessions lock
        CompletableFuture<Boolean> writtenInside = new CompletableFuture<>();
        AtomDB.getHistory(history -> {
            try {
                writtenInside.complete(result(c -> AtomDB.writeUserSession(new Date(), false, c)));
            } catch (Exception e) {
                writtenInside.complete(false);
            }
        });
        // A consumer called while the lock is held would wait forever, and this would fail at 10
        // s.
        assertTrue(writtenInside.get(10, TimeUnit.SECONDS));

        AtomicInteger stopped = new AtomicInteger();
        AtomRuntime.stopAtom(ok -> stopped.incrementAndGet());
        // stopAtom answers before it returns.
        assertEquals(1, stopped.get());
        // A closed database answers history with null.
        assertNull("no history once closed", result(AtomDB::getHistory));
    }

    @Test
    public void stopBeforeTheTimerIsSetUpLeavesNoTick() {
        AtomRuntime.initialise();
        AtomRuntime.startAtom(context);
        // Stops before the looper has run the timer's setup.
        AtomRuntime.stopAtom(null); // the timer's setup is still waiting on the main looper
        // Two intervals, so a tick that slipped through would show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2L * AtomRuntime.getUsageWriteInterval()));
        // A tick would log under this tag.
        assertTrue(ShadowLog.getLogsForTag("ATOM_SDK AtomRuntime").isEmpty());
    }

    @Test
    public void upgradeFromVersion11DropsTheOldDeviceAndSignalTables() {
        // Releases the open file so it can be deleted and rebuilt as version 11.
        AtomDB.close(new Date(), null);
        DatabaseHelper.resetInstance();
        context.deleteDatabase(DatabaseHelper.DATABASE_NAME);
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DatabaseHelper.DATABASE_NAME), null)) {
            old.execSQL("CREATE TABLE vrv_atom_deviceStore (gaid INT PRIMARY KEY)");
            old.execSQL("CREATE TABLE vrv_atom_signal_battery (level INT)");
            // Version 11 makes the next open run the upgrade path.
            old.setVersion(11);
        }
        // Opening runs the upgrade.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"vrv_atom_signal_battery"})) {
            assertEquals(0, tables.getCount());
        }
        try (Cursor device = db.rawQuery("SELECT * FROM vrv_atom_deviceStore", null)) {
            // The old table had no make column, so its presence shows the table was made anew.
            assertTrue(device.getColumnIndex("make") >= 0); // made anew in the current form
        }
    }

    @Test
    public void secondStartShiftsHistoryBeforeItsFirstWriteAndStillWritesTheDeviceRow() throws Exception {
        assertTrue(result(c -> AtomDB.insertOrUpdateDeviceInfo(context, "gaid-a", c)));
        // A new ad id adds a second device row and keeps the first.
        assertTrue(result(c -> AtomDB.insertOrUpdateDeviceInfo(context, "gaid-b", c))); // ad id changed
        assertTrue(result(c -> AtomDB.writeUserSession(new Date(), true, c)));
        AtomicInteger stopped = new AtomicInteger();
        AtomDB.close(new Date(), ok -> stopped.incrementAndGet());
        DatabaseHelper.resetInstance();
        assertEquals(1, stopped.get());

        // started again two days later
        long today = AtomDB.currentDay(Calendar.getInstance().getTimeInMillis());
        // A last active day two days back makes the next initialise shift stored history by two
        // days.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(AtomDB.KEY_LAST_ACTIVE_DAY, today - 2).commit();
        CompletableFuture<Boolean> shifted = new CompletableFuture<>();
        AtomDB.initialise(false, context, shifted::complete);
        // Written right after initialise: the shift must finish first, or this session would merge
        // into the old row.
        assertTrue(result(c -> AtomDB.writeUserSession(new Date(), true, c)));
        // The same ad id again, so the count stays at two.
        assertTrue(result(c -> AtomDB.insertOrUpdateDeviceInfo(context, "gaid-b", c)));
        assertTrue(shifted.get(5, TimeUnit.SECONDS));

        List<UserSessionData> rows = rows();
        assertEquals(2, rows.size());
        // The new session is today's row at index 0, and the old row moved to index 2.
        assertEquals(0, rows.get(0).getDayIndex());
        assertEquals(1, rows.get(0).getSessionCount());
        assertEquals(2, rows.get(1).getDayIndex());
        assertEquals(1, rows.get(1).getSessionCount());
        assertEquals(2L, query("SELECT COUNT(*) AS n FROM vrv_atom_deviceStore").get("n"));
    }

    @Test
    public void adSessionRowAndCohortStoreAndRemoval() throws Exception {
        assertTrue(result(c -> AtomDB.sendAdSessionData("{placement:top}", c)));
        assertEquals("{placement:top}", query("SELECT ad_session_data FROM vrv_atom_adSessionData").get("ad_session_data"));

        ConfigCohort cohort = ConfigCohort.builder().setId(7).setName("gamers").setThreshold(0f).setCohortTtl(30).build();
        assertTrue(result(c -> AtomDB.insertOrUpdateMatchedCohorts(List.of(cohort), c)));
        assertTrue(result(c -> AtomDB.insertOrUpdateMatchedCohort(cohort, c)));
        Map<String, Object> row = query("SELECT usage_seconds, time_index FROM vrv_atom_cohortTimeStore WHERE cohort_id = 7");
        // Each of the two inserts adds one interval in seconds. For example, a 30 000 ms interval
        // gives 60.
        assertEquals(2L * AtomRuntime.getUsageWriteInterval() / 1000, row.get("usage_seconds"));
        assertEquals(0L, row.get("time_index"));

        assertTrue(result(c -> AtomDB.removeCohort(7, c)));
        assertNull(query("SELECT usage_seconds FROM vrv_atom_cohortTimeStore WHERE cohort_id = 7"));
    }

    @Test
    public void flushAndFeatureStatementsRunOnTheirSchedule() throws Exception {
        assertTrue(result(c -> AtomDB.sendAdSessionData("{}", c)));
        FlushTable flush = FlushTable.builder().setName("ads").setQuery("DELETE FROM vrv_atom_adSessionData")
                .setRefreshRateInitialSeconds(1).setRefreshRateLaterSeconds(60).build();
        FeatureVector feature = FeatureVector.builder().setId(11).setName("f")
                .setStatement("CREATE TABLE IF NOT EXISTS fv_test (n INTEGER); COMMIT; INSERT INTO fv_test VALUES (5);")
                .setInitialCalculationRateInSeconds(1).setCyclicCalculationRateInSeconds(60).build();
        List<Integer> executed = new CopyOnWriteArrayList<>();
        AtomDB.flushTablesRemotely(List.of(flush));
        AtomDB.executeFeatureVectorSQLsRemotely(List.of(feature), executed::add);
        DatabaseManager dm = AtomDB.databaseManager;
        // One tracked flush shows the flush was scheduled.
        waitUntil(() -> executed.contains(11) && dm.flushTracking.size() == 1);

        // Runs the timers set for 1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> {
            Map<String, Object> r = query("SELECT (SELECT COUNT(*) FROM vrv_atom_adSessionData) AS ads, (SELECT n FROM fv_test) AS n");
            return r != null && Long.valueOf(0).equals(r.get("ads")) && Long.valueOf(5).equals(r.get("n"));
        });
        // Stops the 60 s repeats before later tests.
        AtomDB.stopFlushAndFeatureVectorTracking();
    }

    @Test
    public void mlStatementRowIsFilledOnReturnInSelectColumnOrder() {
        MlModelMatcher matcher = MlModelMatcher.builder().setName("m").setVersion("1").setUrl("http://127.0.0.1/m.tflite")
                .setPreprocessing("").setFeatureUUIDs(List.of()).setCalculationIntervalInSeconds(0).build();
        // The names run against alphabetical order, so a sorted map would fail this check.
        GenericMLQueryModel model = matcher.executeStatement("SELECT 1 AS z, 2 AS y, 3 AS x, 4 AS w, 5 AS v");
        assertEquals(List.of("z", "y", "x", "w", "v"), new ArrayList<>(model.getAllData().keySet()));
    }

    private static List<UserSessionData> rows() {
        try {
            return result(AtomDB::getHistory).getUserSessionDBS();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Map<String, Object> query(String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // executeSQLQuery answers before it returns, so the row is here already.
        AtomDB.executeSQLQuery(sql, rows::add);
        // Throws when no row was handed on.
        return rows.get(0);
    }

    private static <T> T result(Consumer<AtomConsumer<T>> call) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        call.accept(future::complete);
        // Waits at most 5 s, and a missing answer throws a TimeoutException.
        return future.get(5, TimeUnit.SECONDS);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 250 checks 20 ms apart come to 5 s.
        for (int i = 0; i < 250; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not reached in 5 s");
    }
}
