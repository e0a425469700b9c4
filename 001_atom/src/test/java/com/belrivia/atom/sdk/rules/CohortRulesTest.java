package com.belrivia.atom.sdk.rules;

import static com.belrivia.atom.sdk.AtomTestSupport.app;
import static com.belrivia.atom.sdk.AtomTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.database.DatabaseHelper;
import com.belrivia.atom.sdk.database.History;
import com.belrivia.atom.sdk.models.config.AppsBasedClassificationMatcher;
import com.belrivia.atom.sdk.models.config.ConfigCohort;
import com.belrivia.atom.sdk.models.config.ConfigurationParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * History, signal and installed-apps cohorts built by ConfigurationParser and matched through
 * ConfigCohort as Atom.calculateCohorts matches them.
 */
@RunWith(RobolectricTestRunner.class)
public class CohortRulesTest {

    @After
    public void tearDown() {
        AtomDB.close(new Date(), null);
        DatabaseHelper.resetInstance();
    }

    /** Two user_sessions rows: today 1 session of 300 s (the timer's write), yesterday 3 of 600 s. */
    private History writeHistory() {
        DatabaseHelper.resetInstance();
        AtomDB.initialise(false, app(), null);
        AtomicReference<Boolean> today = new AtomicReference<>();
        AtomicReference<Boolean> yesterday = new AtomicReference<>();
        AtomDB.writeUserSession(new Date(System.currentTimeMillis() - 300_000), true, today::set);
        AtomDB.databaseManager.insertUserSession(1, 2, 3, 600, yesterday::set);
        assertTrue(waitFor(() -> Boolean.TRUE.equals(today.get()) && Boolean.TRUE.equals(yesterday.get())));
        AtomicReference<History> history = new AtomicReference<>();
        AtomDB.getHistory(history::set);
        assertTrue(waitFor(() -> history.get() != null));
        assertEquals(2, history.get().getUserSessions().size());
        return history.get();
    }

    /** The cohort's reports; a history match reports on the caller's thread. */
    private static CopyOnWriteArrayList<Boolean> matchHistory(String historyJson, History history) throws Exception {
        ConfigCohort cohort = ConfigurationParser.parseCohort(new JSONObject(
                "{\"id\":1,\"name\":\"h\",\"timezone\":\"Europe/.*\",\"history\":" + historyJson + "}"));
        assertNotNull(cohort);
        CopyOnWriteArrayList<Boolean> reports = new CopyOnWriteArrayList<>();
        cohort.matches(history, reports::add);
        return reports;
    }

    @Test
    public void historyCohortWithDorsMatchesWhenOneRangeMatches() throws Exception {
        History history = writeHistory();
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            // totalCount 4 and the rows' count average 100: the avgCount rule must not replace
            // the totalCount rule
            assertEquals(java.util.List.of(true), matchHistory("{\"totalCount\":\">3\",\"avgCount\":\">50\","
                    + "\"dors\":[{\"totalTime\":\">1000\"},{\"any\":{\"totalCount\":\">2\"}}]}", history));
            // no row has more than 5 sessions, so "any" fails
            assertEquals(java.util.List.of(false), matchHistory("{\"totalCount\":\">3\","
                    + "\"dors\":[{\"totalTime\":\">1000\"},{\"any\":{\"totalCount\":\">5\"}}]}", history));
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            assertEquals(java.util.List.of(false), matchHistory("{}", history));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void historyCohortWithDandsNeedsEveryRange() throws Exception {
        History history = writeHistory();
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            assertEquals(java.util.List.of(true), matchHistory(
                    "{\"dands\":[{\"totalTime\":\">800\"},{\"all\":{\"totalTime\":\">100\"}}]}", history));
            // today's row has 300 s only
            assertEquals(java.util.List.of(false), matchHistory(
                    "{\"dands\":[{\"totalTime\":\">800\"},{\"all\":{\"totalTime\":\">400\"}}]}", history));
            // yesterday's row is in slot 2 and today's in the current day part; the other slot has no row
            int todaySlot = Calendar.getInstance(saved).get(Calendar.HOUR_OF_DAY) / (24 / AtomDB.DAY_PARTS);
            int emptySlot = todaySlot == 3 ? 1 : 3;
            assertEquals(java.util.List.of(false), matchHistory(
                    "{\"dands\":[{\"slots\":[2," + emptySlot + "],\"all\":{\"totalTime\":\">100\"}}]}", history));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void signalCohortScoresEverySignalByWeight() throws Exception {
        ConfigCohort cohort = ConfigurationParser.parseCohort(new JSONObject("{\"id\":3,\"threshold\":75,\"signals\":{"
                + "\"battery\":{\"weight\":2,\"rule\":\">50\",\"value\":2},"
                + "\"reachability\":{\"weight\":2,\"rule\":\"=2\",\"value\":2}}}"));
        cohort.setContext(app());
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        setBattery(80);
        assertTrue(cohort.matchesSignals(cohort.getThreshold()));
        // wifi alone gives 50%
        setBattery(20);
        assertFalse(cohort.matchesSignals(cohort.getThreshold()));
    }

    private static void setBattery(int level) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void appsCohortAveragesTheIdentityScoreOfInstalledListedApps() throws Exception {
        // The matcher keeps its first scan for the process; start from a fresh one.
        Field cache = AppsBasedClassificationMatcher.class.getDeclaredField("matchedApps");
        cache.setAccessible(true);
        cache.set(null, null);
        for (String name : new String[]{"com.instagram.android", "com.zhiliaoapp.musically", "com.snapchat.android", "org.unlisted"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
        // age 16-24 scores 70, 80, 80; age 45+ scores 25, 15, 10
        assertTrue(matchApps("age_16_24"));
        assertFalse(matchApps("age_45_plus"));
    }

    private static boolean matchApps(String identifier) throws Exception {
        ConfigCohort cohort = ConfigurationParser.parseCohort(new JSONObject(
                "{\"id\":5,\"threshold\":60,\"appsBasedClassification\":{\"identifier\":\"" + identifier + "\"}}"));
        CopyOnWriteArrayList<Boolean> reports = new CopyOnWriteArrayList<>();
        cohort.matchesInstalledApps(app(), reports::add);
        assertTrue(waitFor(() -> !reports.isEmpty()));
        Thread.sleep(50);
        assertEquals(1, reports.size());
        return reports.get(0);
    }
}
