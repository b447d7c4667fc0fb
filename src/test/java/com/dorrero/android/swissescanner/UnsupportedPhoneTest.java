/*
 * Checks that when no configuration row is allowed, Home keeps its scan button disabled, a tap on
 * that button gives a toast and no dialog, and a ScanActivity started anyway ends back on
 * HomeActivity. The database is prepared before launch, and Phone then drives the screens while
 * the engine thread answers.
 */
package com.dorrero.android.swissescanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Phone.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.dorrero.android.brandmark.core.EngineThread;
import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnsupportedPhoneTest
{
    @Test
    public void scanStaysOffAndScannerClosesWhenNoConfigurationIsAllowed() throws Exception
    {
        BrandmarkDatabaseHelper database = new BrandmarkDatabaseHelper(RuntimeEnvironment.getApplication(), true);
        database.ensureDatabase();
        ContentValues refused = new ContentValues();
        refused.put("allowed", "false");
        // With a null where clause every row is updated, so no row of configuration stays allowed;
        // the value is stored as the text false.
        database.getWritableDatabase().update("configuration", refused, null, null);
        database.close();

        Activity choice = launch();
        await(() -> choice.findViewById(R.id.btnEng).isEnabled(), 10000);
        tap("btnEng");
        assertTrue(await(() -> current() instanceof HomeActivity, 10000));
        // The engine has answered Home's question once it runs a task posted after it.
        AtomicBoolean answered = new AtomicBoolean();
        EngineThread.getInstance(null).getMessageHandler().post(() -> answered.set(true));
        assertTrue(await(answered::get, 10000));
        // One more idle delivers to the main thread whatever the engine posted back before the
        // marker task ran.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(current().findViewById(R.id.ibGoScanHome).isEnabled());
        // Phone.tap calls performClick, which runs the click listener even on a disabled view, so
        // the toast comes from Home's own handler.
        tap("ibGoScanHome");
        assertEquals("Sorry. Phone not supported.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // The scan screen, started all the same, closes its scanner and goes Home.
        current().startActivity(new Intent(current(), ScanActivity.class));
        assertTrue(await(() -> current() instanceof ScanActivity, 10000));
        // The two waits run in turn: the first sees ScanActivity created, and the second sees it
        // finish and Home resumed from Phone's stack.
        assertTrue(await(() -> current() instanceof HomeActivity, 10000));
    }
}
