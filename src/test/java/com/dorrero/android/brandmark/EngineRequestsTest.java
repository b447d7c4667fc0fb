/*
 * Drives the engine thread with raw messages and controller calls, against a database whose device
 * rows have backend set to "false", and checks the first event code that each request brings. It
 * also reads the controller's private titles and answers fields by reflection, and the device
 * table's audio, ads and survey columns, to see that settings messages change stored state.
 * reply() and device() rely on the engine handling messages in order, so an answer to a later
 * request shows that the earlier messages have been processed.
 */
package com.dorrero.android.brandmark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorrero.android.brandmark.core.EngineThread;
import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class EngineRequestsTest
{
    /**
     * Filled by the listener and cleared before each request; only codes 3111 to 3118, except
     * 3117, are kept.
     */
    private final List<Event> events = new ArrayList<>();
    private BrandmarkDatabaseHelper database;
    private BrandmarkController controller;
    private Handler engine;

    /**
     * Returns the code of the first kept event after the request runs, and fails if Phone.await
     * sees none within its 10000 limit.
     */
    private int reply(Runnable request) throws Exception
    {
        events.clear();
        request.run();
        assertTrue(Phone.await(() -> !events.isEmpty(), 10000));
        return events.get(0).getCode();
    }

    private List<String> device() throws Exception
    {
        // The engine answers in order, so an answer follows the settings sent before it.
        reply(() -> engine.sendEmptyMessage(1026));
        // The values come back in this column order: index 0 is audio, 1 is ads, and 2 to 4 are
        // the three survey answers, all as strings.
        return database.queryFirstRow("device", Arrays.asList("audio", "ads", "survey_answer1", "survey_answer2", "survey_answer3"));
    }

    /**
     * Reads a private field by name, so renaming that field breaks this test at run time with
     * NoSuchFieldException, not at compile time.
     */
    private Object field(String name) throws Exception
    {
        Field field = BrandmarkController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(controller);
    }

    /**
     * Puts the answers both as one int array under "survey" and as separate keys, so {2, 1, 3}
     * also gives ans1=2, ans2=1, ans3=3, and sends them as message 1019.
     */
    private void survey(int[] answers)
    {
        Bundle data = new Bundle();
        data.putIntArray("survey", answers);
        for (int i = 0; i < answers.length; i++)
            data.putInt("ans" + (i + 1), answers[i]);
        Message message = engine.obtainMessage(1019);
        message.setData(data);
        message.sendToTarget();
    }

    @Test
    public void withoutBackendNoRecordsAnswerWhileTitlesAndSettingsDo() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        database = new BrandmarkDatabaseHelper(app, true);
        database.ensureDatabase();
        database.getWritableDatabase().execSQL("UPDATE device SET backend = ?", new Object[] { "false" });
        ContentValues scan = new ContentValues();
        // Every listed column gets "3", making one stored row whose id setAnswer then asks for.
        for (String column : ("product_id market_id scan_result scan_date scan_time scan_sent auth_decision1 auth_decision2"
                + " auth_decision3 longitude latitude address acquired_image decoded_image doculok_image barcode_number").split(" "))
            scan.put(column, "3");
        long id = database.insert("scans", scan);

        // Before the engine's first configuration reply, the language is English.
        controller = BrandmarkController.getInstance(app);
        assertEquals("en", controller.createLocalizedContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(controller.setLanguage("en"));

        Phone.launch();
        engine = EngineThread.getInstance(app).getMessageHandler();
        controller.setListener(e -> {
            if (e.getCode() > 3110 && e.getCode() < 3119 && e.getCode() != 3117)
                events.add(e);
        });

        // Asking for that row by id, for all rows with -1, and for images with 1025 gives 3113 or
        // 3114 here, never a 3111 record.
        assertEquals(3113, reply(() -> controller.setAnswer((int) id)));
        assertEquals(3114, reply(() -> engine.obtainMessage(1011, -1, 0).sendToTarget()));
        assertEquals(3113, reply(() -> engine.sendEmptyMessage(1025)));

        // Message 1026 answers 3118 and leaves titles holding the single title "photo1".
        assertEquals(3118, reply(() -> engine.sendEmptyMessage(1026)));
        assertArrayEquals(new String[] { "photo1" }, (String[]) field("titles"));

        // Three answers are stored as "2", "1", "3" and kept in the answers field; at this point
        // audio reads "true" and ads "false".
        survey(new int[] { 2, 1, 3 });
        assertEquals(Arrays.asList("true", "false", "2", "1", "3"), device());
        assertArrayEquals(new int[] { 2, 1, 3 }, (int[]) field("answers"));
        // A survey with two answers leaves the three stored answers unchanged.
        survey(new int[] { 9, 9 });
        assertEquals(Arrays.asList("2", "1", "3"), device().subList(2, 5));

        // Each pair of settings messages is checked through device(), whose later 1026 reply
        // ensures that both were handled first.
        engine.sendEmptyMessage(1013);
        engine.sendEmptyMessage(1014);
        assertEquals(Arrays.asList("false", "true"), device().subList(0, 2));
        engine.sendEmptyMessage(1012);
        engine.sendEmptyMessage(1015);
        assertEquals(Arrays.asList("true", "false"), device().subList(0, 2));
        engine.sendEmptyMessage(1013);
        engine.sendEmptyMessage(1016);
        assertEquals("true", device().get(0));
    }
}
