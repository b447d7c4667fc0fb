/*
 * Checks the network request queue against a local HTTP server started on a free port for each
 * test. The handler echoes the request method, the X-Test header, the request body and a trailing
 * " é" so that encoding can be checked. A numeric path becomes the response status, and the path
 * "slow" blocks until the latch opens. Every request routes both its success and its error
 * listener to done, and run waits for done by repeatedly idling the main looper.
 */
package com.dorrero.android.brandmark.core.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrero.android.brandmark.core.engine.net.toolbox.JsonRequest;
import com.dorrero.android.brandmark.core.engine.net.toolbox.VolleyQueueFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest
{
    /**
     * Keeps the "slow" handler waiting, so the client gives up first. It opens only in tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private RequestQueue queue;
    /**
     * Set by done from either listener. Null means nothing has been delivered yet.
     */
    private Object outcome;
    private Thread deliveredOn;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which url later reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so "/404" becomes "404".
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.equals("slow")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
            // For a GET without the header or a body, the echo is "GET null  é". There are two
            // spaces because the body part is empty.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " é").getBytes(StandardCharsets.UTF_8);
            // A digits-only path sets the status, so "/503" answers 503. Any other path answers
            // 200.
            exchange.sendResponseHeaders(path.matches("\\d+") ? Integer.parseInt(path) : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        queue = VolleyQueueFactory.create(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown()
    {
        // Opens the latch before stopping, so a handler still waiting on "slow" can finish.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void postsTheFormAndDeliversTheAnswerOnTheMainThread() throws Exception
    {
        // The assertion shows that method 1 reaches the server as POST; the GET below uses 0.
        Object answer = run(new JsonRequest(1, url("form"), this::done, this::done)
        {
            @Override
            protected Map<String, String> getParams()
            {
                // The TreeMap orders the keys, so the encoded form is always pass before user. The
                // value shows & encoded as %26, a space as + and é as its UTF-8 bytes %C3%A9.
                return new TreeMap<>(Map.of("user", "ann", "pass", "a&b é"));
            }

            @Override
            public Map<String, String> getHeaders()
            {
                return Map.of("X-Test", "h");
            }
        });
        assertEquals("POST h pass=a%26b+%C3%A9&user=ann é", answer);
        // run idles only the main looper, so the listener must have run on its thread.
        assertSame(Looper.getMainLooper().getThread(), deliveredOn);
        assertEquals("GET null  é", run(new JsonRequest(0, url("get"), this::done, this::done)));
    }

    @Test
    public void statusCodesArriveAsTheirErrors() throws Exception
    {
        // 401 and 403 both map to AuthError, 503 maps to ServerError, and 404 maps to ApiError
        // with the response attached.
        assertEquals(AuthError.class, get("401").getClass());
        assertEquals(AuthError.class, get("403").getClass());
        assertEquals(ServerError.class, get("503").getClass());
        RequestError notFound = get("404");
        assertEquals(ApiError.class, notFound.getClass());
        assertEquals(404, notFound.networkResponse.statusCode);
    }

    @Test
    public void connectionFailuresArriveAsTheirErrors() throws Exception
    {
        int closed;
        // Binds a free port and closes it at once, leaving a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Object refused = run(new JsonRequest(0, "http://localhost:" + closed + "/", this::done, this::done));
        assertEquals(ConnectionError.class, refused.getClass());
        assertTrue(((RequestError) refused).getMessage().contains("ConnectException"));
        // "slow" is held until tearDown, so the queue's own timeout must fire within run's
        // 10-second wait. Otherwise outcome stays null and getClass throws.
        assertEquals(TimeoutError.class, get("slow").getClass());
    }

    private String url(String path)
    {
        return "http://localhost:" + server.getAddress().getPort() + "/" + path;
    }

    private RequestError get(String path) throws Exception
    {
        // Only used for paths expected to fail, since a success would not be a RequestError.
        return (RequestError) run(new JsonRequest(0, url(path), this::done, this::done));
    }

    private void done(Object result)
    {
        outcome = result;
        deliveredOn = Thread.currentThread();
    }

    private Object run(JsonRequest request) throws Exception
    {
        outcome = null;
        queue.add(request);
        // Idling delivers responses posted to the main looper, and the 10 ms sleep lets the
        // network thread progress. The loop stops after 10 s and then returns null.
        for (long end = System.currentTimeMillis() + 10000; outcome == null && System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return outcome;
    }
}
