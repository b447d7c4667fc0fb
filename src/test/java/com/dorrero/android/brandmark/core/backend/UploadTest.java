/*
 * Tests scan upload end to end against Backend. A scan made before any account exists stays
 * unsent; registering with message 1008 lets SessionManager authorize, and the next scan marks
 * both stored scans sent. It then checks the fields of each uploaded scan, expires the backend's
 * tokens and scans once more. The third scan stays unsent and the backend still holds two scans.
 */
package com.dorrero.android.brandmark.core.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;

import com.dorrero.android.brandmark.core.EngineThread;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;
import stubs.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class UploadTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadsEveryUnsentScanWithAToken() throws Exception
    {
        File scene = folder.newFile();
        // Twenty lines of 150 and then 3; the same file serves every scan in the test.
        Files.writeString(scene.toPath(), "150\n".repeat(20) + "3\n");
        System.setProperty("brandmark.scene", scene.getPath());
        Backend backend = Backend.start(Backend.PORT);
        try {
            Phone.launch();
            step(null, "btnEng enabled");
            step("btnEng", "ibGoScanHome enabled");
            step("ibGoScanHome", "DisclaimerDialog");
            step("ibDiscProceed", "TipsDialog");
            step("ibTipsProceed", "SuccessDialog");
            // sent() joins the scan_sent values with spaces, so "NO" means one stored scan, not
            // yet sent.
            assertEquals("without an account the scan waits", "NO", sent());

            Bundle login = new Bundle();
            login.putString("user", "ann");
            login.putString("pass", "pw");
            Message message = Message.obtain(EngineThread.getInstance(null).getMessageHandler(), 1008);
            message.setData(login);
            message.sendToTarget();
            // Waiting for authorization first means the next scan's upload can obtain a token.
            assertTrue(Phone.await(() -> SessionManager.getInstance(null).isAuthorized(), 10000));

            step("ibYes", "SuccessDialog");
            // The scan that was waiting and the new one both become YES, so the upload covers
            // every unsent scan, not only the latest.
            assertTrue(Phone.await(() -> "YES YES".equals(sent()), 10000));
            List<Map<String, String>> scans = backend.getScans();
            assertEquals(2, scans.size());
            for (Map<String, String> scan : scans) {
                // Each uploaded scan has 17 fields; survey_answer3 is sent empty, and scan_date
                // has the form yyyy-MM-dd.
                assertEquals(17, scan.size());
                assertEquals("0", scan.get("scan_result"));
                assertEquals("1001", scan.get("product_id"));
                assertEquals("47.3769", scan.get("latitude"));
                assertTrue(scan.get("scan_date").matches("\\d{4}-\\d\\d-\\d\\d"));
                assertEquals("", scan.get("survey_answer3"));
            }

            backend.expireTokens();
            step("ibYes", "SuccessDialog");
            // hasPendingWork turning false marks the end of the attempt, so the sent column is
            // read after it and not during it.
            assertTrue(Phone.await(() -> !SessionManager.getInstance(null).hasPendingWork(), 10000));
            assertEquals("an expired token marks nothing", "YES YES NO", sent());
            assertEquals(2, backend.getScans().size());
        } finally {
            backend.stop();
        }
    }

    private static void step(String tap, String expected) throws Exception
    {
        if (tap != null) {
            Phone.tap(tap);
        }
        assertTrue(expected, Phone.await(() -> Phone.screen().contains(expected), 10000));
    }

    /** The sent column of every stored scan, in order. */
    private static String sent()
    {
        String path = RuntimeEnvironment.getApplication().getDatabasePath(BrandmarkDatabaseHelper.databaseName).getPath();
        // Opens its own read-only connection each call and closes it together with the cursor.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                Cursor rows = db.rawQuery("SELECT group_concat(scan_sent, ' ') FROM (SELECT scan_sent FROM scans ORDER BY _id)", null)) {
            rows.moveToFirst();
            // With no rows, group_concat gives NULL, so this returns null.
            return rows.getString(0);
        }
    }
}
