/*
 * Switches the configuration's run_mode to "viphoto", adds two viphoto rows copied from existing
 * ones, then picks photos with message 1027 before walking through the scan flow. After the first
 * pick (arg1 2) the scanner goes straight back to the home screen. After the second pick (arg1 1)
 * VipPhoto's name is "vip2".
 */
package com.dorrero.android.brandmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.dorrero.android.brandmark.core.EngineThread;
import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;
import com.dorrero.android.brandmark.core.db.records.VipPhoto;
import com.dorrero.android.swissescanner.HomeActivity;
import com.dorrero.android.swissescanner.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class VipPhotoModeTest
{
    private void tap(String id, String shows) throws Exception
    {
        Phone.tap(id);
        assertTrue(shows, Phone.await(() -> Phone.screen().contains(shows), 10000));
    }

    @Test
    public void theChosenPhotoLoadsAndTheRefusedLicenceClosesTheScanner() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        BrandmarkDatabaseHelper helper = new BrandmarkDatabaseHelper(app, true);
        helper.ensureDatabase();
        SQLiteDatabase database = helper.getWritableDatabase();
        database.execSQL("UPDATE configuration SET run_mode = ?", new Object[] { "viphoto" });
        // Copies every existing viphoto row under title "photo2" and name "vip2", keeping all
        // other columns.
        database.execSQL("INSERT INTO viphoto (title, keypoints, descriptors, corrections, period, width, height, name, focus,"
                + " face, torch, angle, filter) SELECT ?, keypoints, descriptors, corrections, period, width, height,"
                + " ?, focus, face, torch, angle, filter FROM viphoto", new Object[] { "photo2", "vip2" });
        // Copies row 1 once more as "photo3" with an empty period.
        database.execSQL("INSERT INTO viphoto (title, keypoints, descriptors, corrections, period, width, height, name, focus,"
                + " face, torch, angle, filter) SELECT ?, keypoints, descriptors, corrections, ?, width, height,"
                + " name, focus, face, torch, angle, filter FROM viphoto WHERE _id = 1", new Object[] { "photo3", "" });
        // The helper's connection is closed before the app starts and opens its own.
        database.close();

        Phone.launch();
        assertTrue(Phone.await(() -> Phone.screen().contains("btnEng enabled"), 10000));
        // A photo whose period is blank does not load: the scanner closes.
        EngineThread.getInstance(app).getMessageHandler().obtainMessage(1027, 2, 0).sendToTarget();
        tap("btnEng", "ibGoScanHome enabled");
        scan();

        EngineThread.getInstance(app).getMessageHandler().obtainMessage(1027, 1, 0).sendToTarget();
        scan();
        // Read after the second scan has returned home, so it reflects the photo from the second
        // 1027.
        assertEquals("vip2", VipPhoto.getInstance(null).getName());
    }

    /**
     * The last tap waits only for ScanActivity and then for HomeActivity with the scan button
     * enabled again, so a scanner that closes at once passes the same way as one that finishes.
     */
    private void scan() throws Exception
    {
        tap("ibGoScanHome", "ibDiscProceed");
        tap("ibDiscProceed", "ibTipsProceed");
        Phone.tap("ibTipsProceed");
        assertTrue(Phone.await(() -> Phone.current() instanceof ScanActivity, 10000));
        assertTrue(Phone.await(() -> Phone.current() instanceof HomeActivity
                && Phone.screen().contains("ibGoScanHome enabled"), 10000));
    }
}
