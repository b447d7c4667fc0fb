/*
 * Walks the app through its first language choice, a restart and a later language change. It
 * checks that the choice is stored in the device table and drives the Home screen's resources. It
 * also checks how Home handles the camera permission and the disclaimer and tips dialogs on the
 * way to scanning. The Phone helpers launch screens, tap views by id name and wait for conditions.
 * The shadow application records started activities and grants or denies permissions.
 */
package com.dorrero.android.swissescanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Phone.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageAndHomeTest
{
    /**
     * Shared by all helpers; getNextStartedActivity consumes one recorded intent per call.
     */
    private static final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private static String stored()
    {
        // Reads the language column of the device table. stringForQuery returns the first row's
        // first column.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("brandmarkbackendlib.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.stringForQuery(db, "SELECT language FROM device", null);
        }
    }

    private static boolean chinese(Activity screen)
    {
        // Finds any Han-script character in share_text. This tells which language's resources the
        // screen uses without depending on the exact wording.
        return screen.getString(R.string.share_text).codePoints()
                .anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
    }

    // Presses and releases the home image at x (a fraction of its width), low down; About opens.
    private static void about(Activity home, float x)
    {
        View image = home.findViewById(R.id.ivHome);
        // A down and an up at the same point form a tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            // The x argument is a fraction of the width, so 0.25 on a 400-pixel-wide image touches
            // at 100. The touch is always at 90% of the height.
            image.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * image.getWidth(), 0.9f * image.getHeight(), 0));
        }
        // Throws if nothing was started, since getComponent is called on a null intent.
        Intent about = app.getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("about", about.getStringExtra("info"));
    }

    private static boolean home(Activity not) throws Exception
    {
        // The not argument excludes an earlier Home, so the wait cannot be met by a screen that is
        // still showing. Null accepts any Home.
        return await(() -> current() instanceof HomeActivity && current() != not
                && current().findViewById(R.id.ibGoScanHome).isEnabled(), 10000);
    }

    private static void faqOpens(Activity home)
    {
        // The FAQ link opens as an intent's data, and the dialog it came from is closed.
        assertEquals(Uri.parse(home.getString(R.string.faq_link)), app.getNextStartedActivity().getData());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void languageIsStoredAndKeptAndHomeLeadsOn() throws Exception
    {
        Activity choice = launch();
        assertTrue(await(() -> choice.findViewById(R.id.btnMan).isEnabled(), 10000));
        tap("btnMan");
        assertTrue(home(null));
        // The language is stored off the main path, hence the wait.
        assertTrue(await(() -> "zh".equals(stored()), 10000));
        Activity first = current();
        assertTrue(chinese(first));
        about(first, 0.25f); // inside the Chinese touch area only

        // A later start: Back leaves the app, the launcher starts it again.
        first.onBackPressed();
        // Already having a language, LanguageActivity started from the launcher finishes at once
        // and Home follows.
        Intent start = first.getPackageManager().getLaunchIntentForPackage(first.getPackageName());
        assertTrue(Robolectric.buildActivity(LanguageActivity.class, start).setup().get().isFinishing());
        assertTrue(home(first));
        assertTrue(chinese(current()));

        tap("ibMenu");
        tap("ibLang");
        // Both language buttons must be enabled before a tap counts.
        assertTrue(await(() -> current() instanceof LanguageActivity && current().findViewById(R.id.btnEng).isEnabled()
                && current().findViewById(R.id.btnMan).isEnabled(), 10000));
        tap("btnEng");
        assertTrue(home(null));
        assertTrue(await(() -> "en".equals(stored()), 10000));
        Activity home = current();
        assertFalse(chinese(home));
        // In English the centre of the image opens About.
        about(home, 0.5f);

        // Without the camera permission a tap asks for it instead of showing the disclaimer. Once
        // refused, the screen's return after the prompt asks no more; a new tap asks again.
        app.denyPermissions(Manifest.permission.CAMERA);
        tap("ibGoScanHome");
        // The tap raised a permission request rather than a dialog.
        PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Feeds the denial back as the system would.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // Pausing and resuming raised no new request, since the last request is the same object.
        assertSame(asked, shadowOf(home).getLastRequestedPermission());
        tap("ibGoScanHome");
        assertNotSame(asked, shadowOf(home).getLastRequestedPermission());
        // No dialog at all has been shown so far.
        assertNull(ShadowDialog.getLatestDialog());
        app.grantPermissions(Manifest.permission.CAMERA);

        tap("ibGoScanHome");
        // With the permission granted, the same tap shows the disclaimer.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DisclaimerDialog);
        tap("ibDiscMore");
        faqOpens(home);
        tap("ibGoScanHome");
        // Proceeding from the disclaimer shows the tips dialog.
        tap("ibDiscProceed");
        assertTrue(ShadowDialog.getLatestDialog() instanceof TipsDialog);
        tap("ibTipsMore");
        faqOpens(home);
        // Each "more" button closed its dialog, so the flow restarts from Home's scan button.
        tap("ibGoScanHome");
        tap("ibDiscProceed");
        tap("ibTipsProceed");
        assertTrue(await(() -> current() instanceof ScanActivity, 10000));
    }
}
