package com.belrivia.atom.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.database.DatabaseHelper;
import com.belrivia.atom.sdk.database.DatabaseManager;
import com.belrivia.atom.server.AtomServerStandIn;
import com.iabtcf.encoder.TCStringEncoder;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests that start Atom against the server stand-in. */
public final class AtomTestSupport {

    private AtomTestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts a stand-in serving the given configuration JSON and points Atom at it. */
    public static AtomServerStandIn serve(String configJson) throws Exception {
        // Every call writes into the same folder.
        File dir = new File(app().getCacheDir(), "stand-in");
        dir.mkdirs();
        File config = new File(dir, "config.json");
        // Replaces the file left by any earlier call.
        Files.write(config.toPath(), configJson.getBytes(StandardCharsets.UTF_8));
        AtomServerStandIn server = new AtomServerStandIn(config, dir);
        server.start();
        // Every later Atom request goes to this server.
        Atom.setTestURL(server.configUrl());
        return server;
    }

    /** Sets the SIM and network country the consent checks see. */
    public static void setCountry(String iso) {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso(iso);
        shadowOf(telephony).setNetworkCountryIso(iso);
    }

    /** Atom.start with the application context; the listener's answer, or null after 10 s. */
    public static Boolean startAndWait(String apiKey) {
        AtomicReference<Boolean> result = new AtomicReference<>();
        Atom.start(app(), apiKey, true, result::set);
        // The wait's own result is ignored, and a null answer means the 10 s ran out.
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Atom.stop; the listener's answer, or null after 10 s. */
    public static Boolean stopAndWait() {
        AtomicReference<Boolean> result = new AtomicReference<>();
        Atom.stop(result::set);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Idles the paused main looper until the condition holds or 10 s pass; answers the condition. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Listener answers are posted to the main looper, which does not run unless it is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // One last check after the deadline or an interrupt.
        return condition.getAsBoolean();
    }

    /**
     * Closes a database opened through AtomDB and drops the DatabaseHelper singleton, which keeps
     * the app folder of the test that made it; a later start would otherwise write there.
     */
    public static void resetDatabase() {
        DatabaseManager dm = AtomDB.databaseManager;
        // Cleared before the close, so nothing reaches the closing manager through AtomDB.
        AtomDB.databaseManager = null;
        if (dm != null) {
            dm.close();
        }
        DatabaseHelper.resetInstance();
    }

    /** Rows in a table of Atom's database. */
    public static int rowCount(String table) {
        return queryInt("SELECT COUNT(*) FROM " + table);
    }

    /** First column of the first row of a query on Atom's database (own connection); 0 when none. */
    public static int queryInt(String sql, String... args) {
        // Opens its own connection to the file, not the one AtomDB holds.
        File file = app().getDatabasePath("atom_sdk.db");
        // There is no file until the first start creates the database.
        if (!file.exists()) {
            return 0;
        }
        // Read-only, so this can never change what the SDK wrote.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (RuntimeException e) {
            return 0; // the table is not made yet
        }
    }

    /** A TC string giving consent to one vendor and the given purposes. */
    public static String tcString(int vendor, int... purposes) {
        // Only the vendor and purposes vary, and every other field is fixed.
        TCStringEncoder.Builder builder = TCStringEncoder.newBuilder()
                .version(2).created(Instant.now()).lastUpdated(Instant.now())
                .cmpId(10).cmpVersion(1).consentScreen(1).consentLanguage("EN")
                .publisherCC("DE").vendorListVersion(100)
                .addVendorConsent(vendor);
        for (int purpose : purposes) {
            builder.addPurposesConsent(purpose);
        }
        return builder.encode();
    }
}
