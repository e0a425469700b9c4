package com.belrivia.atom.sdk.zip;

import static com.belrivia.atom.sdk.AtomTestSupport.app;
import static com.belrivia.atom.sdk.AtomTestSupport.rowCount;
import static com.belrivia.atom.sdk.AtomTestSupport.serve;
import static com.belrivia.atom.sdk.AtomTestSupport.startAndWait;
import static com.belrivia.atom.sdk.AtomTestSupport.stopAndWait;
import static com.belrivia.atom.sdk.AtomTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.belrivia.atom.sdk.Atom;
import com.belrivia.atom.sdk.AtomTestSupport;
import com.belrivia.atom.sdk.models.config.ArchiveLocalDB;
import com.belrivia.atom.server.AtomServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Database archive, table archive, the SurveyData archive and the JS CSV download, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {

    private static final String JS_LOG = "ATOM_SDK Atom JS LOG: ";
    private static final String SEND = "function send(t, p) { console.log(JSON.stringify({type: t, payload: p})); }\n";

    private AtomServerStandIn server;

    @Before
    public void setUp() {
        AtomTestSupport.setCountry("us");
    }

    @After
    public void tearDown() {
        stopAndWait();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void databaseAndTablesAreUploadedAsZipsOnTheNextStart() throws Exception {
        String always = "\"shouldArchive\":true,\"samplingRate\":1,\"uploadFrequency\":{\"days\":\">-1\",\"startupCount\":\">-1\"}";
        server = serve("{\"shouldStart\":true,\"archiveLocalDbs\":{" + always + "},"
                + "\"archiveSeparateTables\":{" + always + ",\"tableNamesToExport\":[\"vrv_atom_adSessionData\"]}}");
        assertEquals(Boolean.TRUE, startAndWait("zip-key"));
        // The first start only stamps the upload dates.
        send("adId", "a1");
        send("adId", "a2");
        assertTrue(server.uploads().isEmpty());
        assertFalse(Atom.isDbUploadSuccessful());
        assertEquals(Boolean.TRUE, stopAndWait());

        assertEquals(Boolean.TRUE, startAndWait("zip-key"));

        assertTrue(waitFor(() -> server.uploads().size() == 2 && Atom.isDbUploadSuccessful()));
        String base = Atom.sSID + ".ssid_android_380";
        Map<String, byte[]> db = unzip(server.uploads().get(base + "_db.zip"));
        assertEquals(List.of("temp_atom_sdk.db"), List.copyOf(db.keySet()));
        File copy = File.createTempFile("uploaded", ".db");
        Files.write(copy.toPath(), db.get("temp_atom_sdk.db"));
        try (SQLiteDatabase uploaded = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = uploaded.rawQuery("SELECT group_concat(ad_session_data) FROM vrv_atom_adSessionData ORDER BY id", null)) {
            assertTrue(c.moveToNext());
            assertEquals("{adId:a1},{adId:a2}", c.getString(0));
        }
        String csv = csv(server.uploads().get(base + "_csv.zip"));
        String[] lines = csv.split("\n");
        assertEquals("id,ad_session_data,time_stamp", lines[0]);
        assertEquals(3, lines.length);
        assertTrue(lines[1].startsWith("1,{adId:a1},") && lines[2].startsWith("2,{adId:a2},"));
    }

    @Test
    public void surveyDataUploadsAdSessionTableAndRerunsScript() throws Exception {
        server = serve(new JSONObject().put("shouldStart", true).put("jsTaskScript", SEND
                + "send('setArchiveAdSessionOnEverySurveyResult', {shouldArchive: true}); send('log', 'run');").toString());
        assertEquals(Boolean.TRUE, startAndWait("zip-key"));
        assertTrue(waitFor(() -> Atom.shouldArchiveAdSession));

        String name = Atom.sSID + ".ssid_android_380_csv.zip";
        // The first survey result on a fresh install only stamps the CSV upload date; the second uploads.
        send("SurveyData", "q1");
        assertTrue(waitFor(() -> prefs().getLong(ArchiveDBHandler.KEY_LAST_UPLOAD_DATE_FOR_CSV, 0) != 0));
        assertTrue(server.uploads().isEmpty());
        send("SurveyData", "q2");

        assertTrue(waitFor(() -> server.uploads().containsKey(name)));
        String csv = csv(server.uploads().get(name));
        assertTrue(csv, csv.contains("\n1,{SurveyData:q1},") && csv.contains("\n2,{SurveyData:q2},") && csv.startsWith("id,ad_session_data,time_stamp\n"));
        assertTrue(waitFor(() -> jsLogs().size() == 3));
    }

    @Test
    public void samplingOrFrequencySayingNoSendsNothing() throws Exception {
        server = serve("{}");
        File db = app().getDatabasePath("atom_sdk.db");
        db.getParentFile().mkdirs();
        Files.writeString(db.toPath(), "db");
        SharedPreferences prefs = prefs();
        prefs.edit().putLong(ArchiveDBHandler.KEY_LAST_UPLOAD_DATE, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(73))
                .putInt(ArchiveDBHandler.KEY_STARTUP_COUNT, 2).commit();

        assertEquals(false, archive(0.0, ">2", ">1"));
        assertEquals(false, archive(1.0, ">3", ">1"));
        assertEquals(false, archive(1.0, ">2", ">2"));
        assertTrue(server.uploads().isEmpty());

        assertEquals(true, archive(1.0, ">2", ">1"));
        assertEquals(Set.of("user.ssid_android_380_db.zip"), server.uploads().keySet());
        assertEquals(0, prefs.getInt(ArchiveDBHandler.KEY_STARTUP_COUNT, -1));
    }

    @Test
    public void csvDownloadPlainAndZippedReachesScript() throws Exception {
        File files = new File(app().getCacheDir(), "stand-in");
        files.mkdirs();
        Files.writeString(new File(files, "plain.csv").toPath(), "a,b\n1,2\n");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zipped)) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("not this".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("data.csv"));
            out.write("c,d\n3,4\n".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(files, "packed.bin").toPath(), zipped.toByteArray());
        server = serve("{}");
        String base = server.baseUrl() + "/models/";
        Files.writeString(new File(files, "config.json").toPath(), new JSONObject().put("shouldStart", true).put("jsTaskScript", SEND
                + "function onHttpResponseReceived(r) { send('log', r.status + '|' + r.body); }\n"
                + "send('httpRequest', {url: '" + base + "plain.csv', responseType: 'csv'});\n"
                + "send('httpRequest', {url: '" + base + "packed.bin', responseType: 'csv', headers: {'X-A': '1'}});").toString());

        assertEquals(Boolean.TRUE, startAndWait("zip-key"));

        assertTrue(waitFor(() -> jsLogs().size() == 2));
        assertTrue(jsLogs().containsAll(List.of("200|a,b\n1,2\n", "200|c,d\n3,4\n")));
    }

    /** Rows deleted while a table is read end its CSV at the rows left instead of reading on forever. */
    @Test
    public void csvExportEndsWhenRowsVanishDuringTheRead() throws Exception {
        try (SQLiteDatabase db = SQLiteDatabase.create(null)) {
            db.execSQL("CREATE TABLE t (n INTEGER)");
            for (int i = 0; i < 1500; i++) {
                db.execSQL("INSERT INTO t VALUES (?)", new Object[]{i});
            }
            DatabaseCSVExporter.ExportConfig config = DatabaseCSVExporter.ExportConfig.getDefault();
            config.progressCallback = (current, total) -> {
                if (current == 1000) db.execSQL("DELETE FROM t WHERE n >= 1000");
            };
            File zip = CompletableFuture.supplyAsync(() -> new DatabaseCSVExporter(db)
                    .exportTablesToCSV(List.of("t"), app().getCacheDir(), config)).get(10, TimeUnit.SECONDS);
            String csv = new String(unzip(Files.readAllBytes(zip.toPath())).get("t.csv"), StandardCharsets.UTF_8);
            assertEquals(1001, csv.split("\n").length);
        }
    }

    /** The upload URL names the id type and data type alike under a Turkish default locale. */
    @Test
    public void uploadUrlIdsDoNotFollowTheDefaultLocale() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            Uri url = Uri.parse(new ArchiveDBHandler(app(), null, null)
                    .getUploadUrl("k", "f.zip", ArchiveDBHandler.UploadType.DB, IDType.GAID));
            assertEquals("gaid", url.getQueryParameter(ArchiveDBHandler.KEY_PLATFORM_ID));
        } finally {
            Locale.setDefault(saved);
        }
    }

    /** Sends one ad session of one key and waits until its row is stored. */
    private static void send(String key, String value) {
        int rows = rowCount("vrv_atom_adSessionData");
        Atom.sendAdSessionData(Map.of(key, value));
        assertTrue(waitFor(() -> rowCount("vrv_atom_adSessionData") == rows + 1));
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences(ArchiveDBHandler.PREFS_NAME, 0);
    }

    private static List<String> jsLogs() {
        return ShadowLog.getLogsForTag(JS_LOG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static Map<String, byte[]> unzip(byte[] zip) {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entries;
    }

    /** Runs the database archive with this sampling rate and frequency; the outcome it reports. */
    private static Boolean archive(double samplingRate, String days, String startupCount) {
        ArchiveLocalDB config = ArchiveLocalDB.builder().setShouldArchive(true).setSamplingRate(samplingRate)
                .setUploadFrequency(ArchiveLocalDB.UploadFrequency.builder().setDays(days).setStartupCount(startupCount).build())
                .build();
        AtomicReference<Boolean> result = new AtomicReference<>();
        new ArchiveDBHandler(app(), config, null).handleDatabaseArchiving("key", "user", result::set, IDType.SSID);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private static String csv(byte[] zip) {
        return new String(unzip(zip).get("vrv_atom_adSessionData.csv"), StandardCharsets.UTF_8);
    }
}
