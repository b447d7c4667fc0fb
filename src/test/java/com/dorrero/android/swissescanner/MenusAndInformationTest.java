/*
 * Drives the side menu on Home, on the information screens and on the scanner, and checks where
 * each item leads. It also checks the tap areas on the information image for each section. Helpers
 * open the menu and tap an item, simulate touches at fractions of a view, and wait for Home after
 * a screen closes. A scene file passed through a system property supplies the scanner's input. The
 * test runs as one long sequence, so each step starts from the screen the previous step left.
 */
package com.dorrero.android.swissescanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Phone.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrero.android.brandmark.core.EngineThread;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenusAndInformationTest
{
    private static final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Each pair is a menu button and the info extra it starts. The order matches the images array
     * in the test.
     */
    private static final String[][] sections = {{"ibAbout", "about"}, {"ibHowto", "howto"},
            {"ibDisclaimer", "disclaimer"}, {"ibShare", "share"}};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static View view(int id)
    {
        return current().findViewById(id);
    }

    private static void touch(int id, float x, float y)
    {
        // A down and an up at the same point form a tap. x and y are fractions, so 0.5, 0.5 hits
        // the centre.
        View view = view(id);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0));
        }
    }

    private static int image()
    {
        // The drawable's source resource tells which section the information screen shows.
        return shadowOf(((ImageView) view(R.id.ivInformation)).getDrawable()).getCreatedFromResId();
    }

    // The menu slides open; a touch elsewhere slides it shut.
    private static void slides(int elsewhere)
    {
        View menu = view(R.id.llMenu);
        tap("ibMenu");
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertNotNull(menu.getAnimation());
        // Touching the top-left corner of another view must close the menu without acting as a tap
        // on that view.
        touch(elsewhere, 0.01f, 0.01f);
        assertEquals(View.GONE, menu.getVisibility());
        assertNull(app.getNextStartedActivity());
        // Runs 400 ms of main-looper time before checking view order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ViewGroup screen = (ViewGroup) menu.getParent();
        if (view(elsewhere) instanceof ImageView) { // slid up: the image is back on top
            assertSame(view(elsewhere), screen.getChildAt(screen.getChildCount() - 1));
        }
    }

    private static Intent item(String id)
    {
        tap("ibMenu");
        tap(id);
        assertEquals(View.GONE, view(R.id.llMenu).getVisibility());
        // The result is null when the item only changes the current screen or shows a dialog.
        return app.getNextStartedActivity();
    }

    // The screen closed after starting next; Home shows again.
    private static Intent left(Intent next) throws Exception
    {
        // The screen must already be finishing right after it starts the next activity.
        assertTrue(current().isFinishing());
        assertTrue(await(() -> current() instanceof HomeActivity, 10000));
        return next;
    }

    private static void open(String section) throws Exception
    {
        Activity from = current();
        // Starts the information screen directly with a chosen section, bypassing the menu.
        from.startActivity(new Intent(from, InformationActivity.class).putExtra("info", section));
        assertTrue(await(() -> current() instanceof InformationActivity, 10000));
    }

    // From Home to a scan whose frames reach the decoder, once the engine has handled what came before.
    private static Activity scan() throws Exception
    {
        AtomicBoolean settled = new AtomicBoolean();
        // The engine handler runs tasks in order, so once this task has run, everything posted
        // earlier has been handled.
        EngineThread.getInstance(null).getMessageHandler().post(() -> settled.set(true));
        assertTrue(await(settled::get, 10000));
        // Delivers anything the engine posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        Activity home = current();
        tap("ibGoScanHome");
        tap("ibDiscProceed");
        tap("ibTipsProceed");
        // A scan screen alone is not enough: the wait also needs the percentage label to read
        // "50%".
        assertTrue(await(() -> current() instanceof ScanActivity
                && "50%".equals(((TextView) view(R.id.tvScanPct)).getText().toString()), 10000));
        return home;
    }

    @Test
    public void menusAndInformationScreensLeadWhereTheirCodeSays() throws Exception
    {
        File scene = folder.newFile();
        Files.writeString(scene.toPath(), "150\n");
        // The path goes to the app through the brandmark.scene system property.
        System.setProperty("brandmark.scene", scene.getPath());
        launch();
        await(() -> view(R.id.btnEng).isEnabled(), 10000);
        tap("btnEng");
        assertTrue(await(() -> current() instanceof HomeActivity && view(R.id.ibGoScanHome).isEnabled(), 10000));
        Uri faq = Uri.parse(current().getString(R.string.faq_link));
        String home = HomeActivity.class.getName();

        slides(R.id.ivHome);
        // On Home, the Home item starts nothing, and the Scan item shows the disclaimer instead.
        assertNull(item("ibHome"));
        assertNull(item("ibScan"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DisclaimerDialog);
        ShadowDialog.getLatestDialog().dismiss();
        for (String[] section : sections) {
            Intent info = item(section[0]);
            assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
            assertEquals(section[1], info.getStringExtra("info"));
        }
        assertEquals(faq, item("ibFaqs").getData());

        open("howto");
        // Inside an information screen the menu slides over the image. Afterwards the image is
        // back on top.
        slides(R.id.ivInformation);
        int[] images = {R.drawable.aboutup3, R.drawable.howtoup3, R.drawable.disclaimer3, R.drawable.share3};
        for (int i = 0; i < images.length; i++) {
            // Section items here swap the image in place and start nothing.
            assertNull(item(sections[i][0]));
            assertEquals(images[i], image());
        }
        // The loop left the share section, whose button sends a chooser wrapping a plain-text
        // ACTION_SEND of share_text.
        tap("ibGoScanInfo");
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(current().getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
        item("ibHowto");
        // On the how-to image, a touch at 70% across and 30% down shows About.
        touch(R.id.ivInformation, 0.7f, 0.3f);
        assertEquals(R.drawable.aboutup3, image());
        assertEquals("ver. 1.3.5", ((TextView) view(R.id.tvVersion)).getText().toString());
        // The touch low on the About image opens the FAQ and closes the screen.
        touch(R.id.ivInformation, 0.6f, 0.9f);
        assertEquals(faq, left(app.getNextStartedActivity()).getData());

        open("about");
        // From an information screen, Home, Language (with change set) and FAQs each close the
        // screen.
        assertEquals(home, left(item("ibHome")).getComponent().getClassName());
        open("about");
        Intent language = left(item("ibLang"));
        assertEquals(LanguageActivity.class.getName(), language.getComponent().getClassName());
        assertTrue(language.getBooleanExtra("change", false));
        open("about");
        assertEquals(faq, left(item("ibFaqs")).getData());

        // fail's touch areas: about, howto, faq, form
        open("fail");
        touch(R.id.ivInformation, 0.37f, 0.46f);
        assertEquals(R.drawable.aboutup3, image());
        // Back from the fail section returns to Home.
        current().onBackPressed();
        assertEquals(home, left(app.getNextStartedActivity()).getComponent().getClassName());
        open("fail");
        touch(R.id.ivInformation, 0.6f, 0.46f);
        assertEquals(R.drawable.howtoup3, image());
        // From the how-to image reached via fail, the scan button also returns Home.
        tap("ibGoScanInfo");
        assertEquals(home, left(app.getNextStartedActivity()).getComponent().getClassName());
        open("fail");
        touch(R.id.ivInformation, 0.5f, 0.51f);
        assertEquals(faq, left(app.getNextStartedActivity()).getData());
        open("fail");
        touch(R.id.ivInformation, 0.46f, 0.74f);
        assertEquals(Uri.parse(current().getString(R.string.form_link)), left(app.getNextStartedActivity()).getData());

        Activity before = current();
        // An unknown section closes at once and a new Home appears.
        before.startActivity(new Intent(before, InformationActivity.class).putExtra("info", "unknown"));
        assertTrue(await(() -> current() instanceof HomeActivity && current() != before, 10000));

        // The scan's menu: its ways out close the scanner first.
        Activity below = scan();
        // The menu opens over the camera preview too.
        slides(R.id.rlPreviewContainer);
        // The Scan item leaves the scanner open.
        assertNull(item("ibScan"));
        assertFalse(current().isFinishing());
        item("ibFaqs");
        // The FAQ item closes the scanner, and the Home beneath it shows again.
        assertTrue(await(() -> current() == below, 10000));
        scan();
        item("ibLang");
        // Language from the scanner opens the chooser with change set.
        assertTrue(await(() -> current() instanceof LanguageActivity
                && current().getIntent().getBooleanExtra("change", false), 10000));
    }
}
