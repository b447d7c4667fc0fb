/*
 * Prepares the database before the app starts. It turns off the device's location flag and shifts
 * the template ids so the engine cannot find its template. It then checks that the failed engine
 * start closes the scanner and returns Home. After shifting the ids back, a scan succeeds and its
 * row has no place or address. toScan is shared with ScanBeforeFixTest.
 */
package com.dorrero.android.swissescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubs.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class ScanFallbackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void failedStartClosesTheScannerAndAScanWithoutLocationHasNoPlace() throws Exception {
        BrandmarkDatabaseHelper helper = new BrandmarkDatabaseHelper(RuntimeEnvironment.getApplication(), true);
        // Creates the database before the app does, so the updates below have rows to change.
        helper.ensureDatabase();
        sql(helper, "UPDATE device SET location = ?", "false");
        // Every id moves up by 100 and is shifted back later, so the template is missing only for
        // the first attempt.
        sql(helper, "UPDATE template SET _id = _id + ?", 100);
        File scene = tmp.newFile();
        Files.write(scene.toPath(), "3\n".getBytes());
        System.setProperty("brandmark.scene", scene.getPath());
        Phone.launch();
        Phone.await(() -> Phone.current().findViewById(R.id.btnEng).isEnabled(), 10000);
        Phone.tap("btnEng");
        toScan();
        // Without its template the engine start fails: the scanner closes and Home shows.
        assertTrue(Phone.await(() -> Phone.current() instanceof HomeActivity, 10000));

        sql(helper, "UPDATE template SET _id = _id - ?", 100);
        toScan();
        assertTrue(Phone.await(() -> ShadowDialog.getLatestDialog() instanceof SuccessDialog && ShadowDialog.getLatestDialog().isShowing(), 10000));
        // The readable database reopens after sql closed it, and the helper is closed again at the
        // end.
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT scan_result, latitude, longitude, address, market_id FROM scans", null)) {
            assertTrue(c.getCount() == 1 && c.moveToFirst());
            // The result is 3, the place is 0 0, the address is empty (hence the two spaces) and
            // the market is XZ.
            assertEquals("3 0 0  XZ", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
        }
        helper.close();
    }

    /**
     * Waits for an enabled Home first, then taps through the disclaimer and tips.
     */
    static void toScan() throws Exception {
        Phone.await(() -> Phone.current() instanceof HomeActivity && Phone.current().findViewById(R.id.ibGoScanHome).isEnabled(), 10000);
        Phone.tap("ibGoScanHome");
        Phone.tap("ibDiscProceed");
        Phone.tap("ibTipsProceed");
        Phone.await(() -> Phone.current() instanceof ScanActivity, 10000);
    }

    private static void sql(BrandmarkDatabaseHelper helper, String statement, Object value) {
        // Binds the single value into the statement's one placeholder.
        helper.getWritableDatabase().execSQL(statement, new Object[] { value });
        helper.close();
    }
}
