/*
 * Tests device registration through engine messages: 1008 sends a user and password, 1009 asks for
 * the account, and the controller answers 3100, 3101 or 4003. It runs first with nothing on
 * Backend.PORT, then against a bare HttpServer that answers every /devices call with a body that
 * is not JSON, then against Backend, which accepts "pw" and refuses "wrong".
 */
package com.dorrero.android.brandmark.core.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Bundle;
import android.os.Message;

import com.dorrero.android.brandmark.BrandmarkController;
import com.dorrero.android.brandmark.core.EngineThread;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;
import stubs.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
    /**
     * Only these codes count as an answer; other events are recorded but skipped by answer().
     */
    private static final List<Integer> ANSWERS = List.of(3100, 3101, 4003);
    private final List<Integer> events = new ArrayList<>();

    @Test
    public void registersTheDeviceAndAnswersItsAccount() throws Exception
    {
        Phone.launch();
        BrandmarkController.getInstance(null).setListener(event -> events.add(event.getCode()));
        // No backend has been reached yet, so the account check answers 3101.
        assertEquals("no account", 3101, answer(1009, null));
        assertEquals("refused connection resets", 4003, answer(1008, "pw"));

        // Binds the port that Backend uses later, so junk.stop must run before Backend.start can
        // bind it.
        HttpServer junk = HttpServer.create(new InetSocketAddress("localhost", Backend.PORT), 0);
        junk.createContext("/devices", exchange -> {
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("not json".getBytes());
            exchange.close();
        });
        junk.start();
        // Requires only that some answer arrives; the state it leaves is checked by the next 1009.
        assertNotEquals(0, answer(1008, "pw"));
        junk.stop(0);
        assertEquals("an answer that does not parse keeps no account", 3101, answer(1009, null));

        Backend backend = Backend.start(Backend.PORT);
        try {
            assertEquals("registered", 3100, answer(1008, "pw"));
            assertEquals("account valid", 3100, answer(1009, null));
            assertEquals("backend refuses", 3101, answer(1008, "wrong"));
        } finally {
            backend.stop();
        }
    }

    /** The controller's answer to an engine message: 3100, 3101, 4003, or 0 for none. */
    private int answer(int what, String pass) throws Exception
    {
        // Phone.await's result is ignored, so a timeout comes back as 0 here rather than failing,
        // and the callers' assertions catch it.
        events.clear();
        Message message = Message.obtain(EngineThread.getInstance(null).getMessageHandler(), what);
        if (pass != null) {
            Bundle login = new Bundle();
            login.putString("user", "ann");
            login.putString("pass", pass);
            message.setData(login);
        }
        message.sendToTarget();
        Phone.await(() -> events.stream().anyMatch(ANSWERS::contains), 10000);
        return events.stream().filter(ANSWERS::contains).findFirst().orElse(0);
    }
}
