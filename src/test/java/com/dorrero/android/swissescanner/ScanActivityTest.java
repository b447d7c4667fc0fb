/*
 * Runs the scanner against scene files of decoder codes and checks the hints and percentages it
 * shows, the dialogs it ends in and the rows it saves. toScan attaches a watcher that records, in
 * the order shown, each hint under a short language-free name and each percentage as is. row reads
 * a saved scan by id from the app database. The test then covers the success, retry, fail, share
 * and exit paths in one sequence, so row ids count up across it.
 */
package com.dorrero.android.swissescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.host.Phone;
import stubs.host.PhoneGeocoder;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private static final String P = " 9 9 9 9 9 9 9 9 "; // frames with no news, so that each change shows on its own
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Cleared by toScan and before each retry, so it holds one scan's sequence.
     */
    private final List<String> seen = new ArrayList<>();

    @Test
    public void scanScreenFollowsTheSceneAndSavesEachScan() throws Exception {
        // The codes produce the hints and percentages asserted below.
        scene("-7" + P + "-6" + P + times("-10", 6) + P + times("-8", 10) + P + "120" + P + "-8" + P + times("-5", 30) + P
                + "130" + P + "-5" + P + "280" + P + "3");
        Phone.launch();
        Phone.await(() -> Phone.current().findViewById(R.id.btnEng).isEnabled(), 10000);
        Phone.tap("btnEng");
        toScan();
        assertTrue(Phone.await(() -> dialog() instanceof SuccessDialog, 10000));
        // Shows that each hint or percentage appeared once and in this order.
        assertEquals(Arrays.asList("close", "far", "20%", "steep", "30%", "glare", "80%"), seen);
        String[] row = row(1); // product, market, result, sent, the decoder's decisions, GPS place, the phone's geocoder's address, barcode
        assertEquals("1001 CH 3 NO 134 9 50 8.5417 47.3769 " + PhoneGeocoder.ADDRESS + " barcode", String.join(" ", row[1], row[2], row[3], row[6], row[7],
                row[8], row[9], row[10], row[11], row[12], row[16]));
        // Date and time are only checked for format, since they depend on when the test runs.
        assertTrue(row[4].matches("\\d{4}-\\d\\d-\\d\\d") && row[5].matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(row[13].startsWith("data:image/png;base64,iVBOR") && row[14].startsWith("data:image/png;base64,iVBOR"));

        // A tap on the viewfinder before the 11th -8 restarts its count.
        scene(times("-8", 10) + P + "120" + P + P + P + P + P + P + "-8" + P + "140" + P + "-9");
        seen.clear();
        // Yes on the success dialog starts the next scan with the new scene.
        Phone.tap("ibYes");
        assertTrue(Phone.await(() -> seen.contains("20%"), 10000));
        // A synthetic up event on the camera view is enough to count as the tap.
        Phone.current().findViewById(R.id.svCamera).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(Phone.await(() -> dialog() instanceof FailDialog, 10000));
        // After the restart only the tap's own progress was seen before the fail.
        assertEquals(Arrays.asList("20%", "40%"), seen);
        // Row 2 stores the fail code -9 with the market and the geocoded address.
        assertEquals("-9 CH " + PhoneGeocoder.ADDRESS, String.join(" ", row(2)[3], row(2)[2], row(2)[12]));
        int id = 3;
        // Each single-code scene ends in the fail dialog, and its code is saved as the result of
        // the next row, ids 3 to 6.
        for (String code : new String[] {"-3", "-11", "-12", "-13"}) {
            scene(code);
            Phone.tap("ibAgain");
            assertTrue(Phone.await(() -> dialog() instanceof FailDialog, 10000));
            assertEquals(code, row(id++)[3]);
        }
        // More on the fail dialog opens the fail section.
        Phone.tap("ibMore");
        assertTrue(Phone.await(() -> info("fail"), 10000));

        Phone.tap("ibGoScanInfo");
        scene("3");
        toScan();
        Phone.await(() -> dialog() instanceof SuccessDialog, 10000);
        // Declining the next scan offers sharing; yes opens the share section, and no returns
        // Home.
        Phone.tap("ibNo");
        Phone.tap("ibShareYes");
        assertTrue(Phone.await(() -> info("share"), 10000));
        Phone.current().onBackPressed();
        toScan();
        Phone.await(() -> dialog() instanceof SuccessDialog, 10000);
        Phone.tap("ibNo");
        Phone.tap("ibShareNo");
        assertTrue(Phone.await(() -> Phone.current() instanceof HomeActivity, 10000));

        // With this scene the scan reaches 50% and stays. Back, pausing or the menu's About each
        // leave the scanner.
        scene("150");
        toScan();
        Phone.await(() -> seen.contains("50%"), 10000);
        Phone.current().onBackPressed();
        assertTrue(Phone.await(() -> Phone.current() instanceof HomeActivity, 10000));
        toScan();
        Phone.await(() -> seen.contains("50%"), 10000);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(Phone.current());
        assertTrue(Phone.await(() -> Phone.current() instanceof HomeActivity, 10000));
        toScan();
        Phone.await(() -> seen.contains("50%"), 10000);
        Phone.tap("ibMenu");
        Phone.tap("ibAbout");
        assertTrue(Phone.await(() -> info("about"), 10000));
    }

    /** From Home through the disclaimer and tips to the scan screen, then records each hint and percentage shown. */
    private void toScan() throws Exception {
        Phone.await(() -> Phone.current() instanceof HomeActivity && Phone.current().findViewById(R.id.ibGoScanHome).isEnabled(), 10000);
        Phone.tap("ibGoScanHome");
        Phone.tap("ibDiscProceed");
        Phone.tap("ibTipsProceed");
        Phone.await(() -> Phone.current() instanceof ScanActivity, 10000);
        Activity scan = Phone.current();
        // Maps hint strings in the current language to fixed names. Percentages are not in the map
        // and pass through unchanged.
        Map<String, String> names = new HashMap<>();
        names.put(scan.getString(R.string.scan_close), "close");
        names.put(scan.getString(R.string.scan_far), "far");
        names.put(scan.getString(R.string.scan_steep), "steep");
        names.put(scan.getString(R.string.scan_glare), "glare");
        seen.clear();
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Empty text is skipped, so clearing a label records nothing.
                if (s.length() > 0) seen.add(names.getOrDefault(s.toString(), s.toString()));
            }
        };
        ((TextView) scan.findViewById(R.id.tvHUD)).addTextChangedListener(watcher);
        ((TextView) scan.findViewById(R.id.tvScanPct)).addTextChangedListener(watcher);
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none.
        return d != null && d.isShowing() ? d : null;
    }

    private static boolean info(String section) {
        return Phone.current() instanceof InformationActivity && section.equals(Phone.current().getIntent().getStringExtra("info"));
    }

    private static String times(String code, int n) {
        // times("-8", 3) gives "-8 -8 -8".
        return String.join(" ", Collections.nCopies(n, code));
    }

    private void scene(String codes) throws Exception {
        File file = tmp.newFile();
        // Runs of spaces become line breaks, one code per line. Each call writes a new file, and
        // the property points at the latest one.
        Files.write(file.toPath(), codes.trim().replaceAll(" +", "\n").getBytes());
        System.setProperty("brandmark.scene", file.getPath());
    }

    private static String[] row(int id) {
        String path = Phone.current().getDatabasePath("brandmarkbackendlib.db").getPath();
        // The row must exist: SELECT * keeps the table's column order, and the indexes in the test
        // rely on it.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT * FROM scans WHERE _id = ?", new String[] {String.valueOf(id)})) {
            String[] r = new String[c.getColumnCount()];
            c.moveToFirst();
            for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
            return r;
        }
    }
}
