/*
 * Runs the app through two scans on the scan screen, with scan codes supplied by a file named in
 * the brandmark.scene system property, then asks the engine for stored records. It checks the
 * latest record, a record by id, an unknown id, the list of all records and the images reply.
 * Finally it sends an already expired token answer and checks that record requests then answer
 * 3116.
 */
package com.dorrero.android.brandmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;

import com.dorrero.android.brandmark.core.EngineThread;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class StoredScansTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<Event> events = new ArrayList<>();

    /**
     * Writes the codes to a fresh temporary file and points the property at it; setting it again
     * mid-test gives the next scan different codes.
     */
    private void scene(String codes) throws Exception
    {
        File file = folder.newFile();
        Files.writeString(file.toPath(), codes);
        System.setProperty("brandmark.scene", file.getPath());
    }

    /**
     * Taps the view and waits until the screen text contains the marker, which is also the failure
     * message.
     */
    private void tap(String id, String shows) throws Exception
    {
        Phone.tap(id);
        assertTrue(shows, Phone.await(() -> Phone.screen().contains(shows), 10000));
    }

    /**
     * Waits until the last event is not 3112, so a run of 3112 events and its closing code come
     * back together: listing all records gives two 3112 and then 3115.
     */
    private List<Event> reply(Runnable request) throws Exception
    {
        events.clear();
        request.run();
        assertTrue(Phone.await(() -> !events.isEmpty() && events.get(events.size() - 1).getCode() != 3112, 10000));
        return new ArrayList<>(events);
    }

    /**
     * Asserts that the reply is a single 3111 event and returns its Bundle payload.
     */
    private Bundle bundle(List<Event> replies)
    {
        assertEquals(1, replies.size());
        assertEquals(3111, replies.get(0).getCode());
        return (Bundle) replies.get(0).getPayload();
    }

    @Test
    public void scansSavedByTheScanScreenAreAnsweredByRecordRequests() throws Exception
    {
        // The scene's last code, 3, shows up as the first scan's result, and the later scene's -3
        // as the second's.
        scene("150\n3\n");
        Phone.launch();
        assertTrue(Phone.await(() -> Phone.screen().contains("btnEng enabled"), 10000));
        tap("btnEng", "ibGoScanHome enabled");
        tap("ibGoScanHome", "ibDiscProceed");
        tap("ibDiscProceed", "ibTipsProceed");
        tap("ibTipsProceed", "dialog SuccessDialog");
        scene("-3\n");
        tap("ibYes", "dialog FailDialog");

        BrandmarkController controller = BrandmarkController.getInstance(null);
        Handler engine = EngineThread.getInstance(null).getMessageHandler();
        controller.setListener(e -> {
            if (e.getCode() > 3110 && e.getCode() < 3117)
                events.add(e);
        });

        // -1 gives the latest record: id 2, result -3, and a visible image given as a PNG data
        // URI.
        Bundle current = bundle(reply(() -> controller.setAnswer(-1)));
        assertEquals(2, current.getLong("id"));
        assertEquals(-3, current.getInt("result"));
        assertTrue(current.getString("visible").startsWith("data:image/png;base64,"));
        Bundle first = bundle(reply(() -> controller.setAnswer(1)));
        assertEquals(1, first.getLong("id"));
        assertEquals(3, first.getInt("result"));
        // Only two scans were stored, so id 3 answers 3113 instead of a record.
        assertEquals(3113, reply(() -> controller.setAnswer(3)).get(0).getCode());

        // Message 1011 with arg1 -1 lists every record: one 3112 per record in id order, then
        // 3115.
        List<Event> stored = reply(() -> engine.obtainMessage(1011, -1, 0).sendToTarget());
        assertEquals(3, stored.size());
        assertEquals(3115, stored.get(2).getCode());
        for (int i = 0; i < 2; i++) {
            assertEquals(3112, stored.get(i).getCode());
            assertEquals(i + 1, ((Bundle) stored.get(i).getPayload()).getLong("id"));
            assertEquals(i == 0 ? 3 : -3, ((Bundle) stored.get(i).getPayload()).getInt("result"));
        }

        // Message 1025 answers a single 3111 whose visible and decoded images are both non-empty.
        Bundle images = bundle(reply(() -> engine.sendEmptyMessage(1025)));
        assertFalse(images.getString("visible").isEmpty());
        assertFalse(images.getString("decoded").isEmpty());

        // A token answer that has already expired, with no account to renew it, leaves the upload pending.
        engine.obtainMessage(618, "{\"access_token\":\"t\",\"token_type\":\"bearer\",\"issued_at\":0,\"expires_in\":1}").sendToTarget();
        // Once that token is held, a single-record request and a list request both answer 3116.
        assertEquals(3116, reply(() -> controller.setAnswer(1)).get(0).getCode());
        assertEquals(3116, reply(() -> engine.obtainMessage(1011, -1, 0).sendToTarget()).get(0).getCode());
    }
}
