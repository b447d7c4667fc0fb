/*
 * Checks that a scan made while location is off is saved with place 0 0. It also checks that once
 * location comes back, the next scan's start writes the first fix into that earlier row. It uses
 * ScanFallbackTest's route to the scanner and reads row 1 of the scans table.
 */
package com.dorrero.android.swissescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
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
public class ScanBeforeFixTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aScanMadeBeforeAnyFixGetsThePlaceOfTheFirstFix() throws Exception {
        File scene = tmp.newFile();
        Files.write(scene.toPath(), "3\n".getBytes());
        System.setProperty("brandmark.scene", scene.getPath());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location off, no fix exists when the first scan finishes.
        shadowOf(locations).setLocationEnabled(false);
        Phone.launch();
        Phone.await(() -> Phone.current().findViewById(R.id.btnEng).isEnabled(), 10000);
        Phone.tap("btnEng");
        // Shares the Home, disclaimer and tips route with ScanFallbackTest.
        ScanFallbackTest.toScan();
        assertTrue(Phone.await(() -> ShadowDialog.getLatestDialog() instanceof SuccessDialog && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("0 0", place());

        // The phone finds its place; the next scan's start brings the first fix.
        shadowOf(locations).setLocationEnabled(true);
        // Starting the next scan is what brings the first fix into row 1, so the wait polls that
        // same row.
        Phone.tap("ibYes");
        assertTrue(Phone.await(() -> (Phone.LATITUDE + " " + Phone.LONGITUDE).equals(place()), 10000));
    }

    private static String place() {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("brandmarkbackendlib.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
            // Joins latitude and longitude with a space, matching the form of the Phone constants
            // compared above.
            return DatabaseUtils.stringForQuery(db, "SELECT latitude || ' ' || longitude FROM scans WHERE _id = ?", new String[] {"1"});
        }
    }
}
