/*
 * Each test runs StreamModule.post against a local HttpServer and records every callback as a
 * "keep" or "invoke" string. serve starts the server, which reads the reply status from the
 * request path. post drives the module and waits up to ten seconds for the final invoke. The
 * firstLine latch is shared by both: on a 200 reply the server's handler pauses after the first
 * chunk until invokeAndKeepAlive fires, which shows lines reach JS while the response is still
 * open.
 */
package com.wy.wy_stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StreamModuleTest {
    private HttpServer server;
    private String requestBody;
    private Headers requestHeaders;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile boolean firstLineArrivedEarly;
    private final CountDownLatch firstLine = new CountDownLatch(1);

    /** Answers a POST to /status with that status, the first line, then the rest, on 200 once JS has the first; "" sends no body. */
    private String serve(String first, String rest) throws Exception {
        // Port 0 lets the OS pick a free port, and the returned URL reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The caller appends the status to the URL, so "/401" replies 401, and a bare "/"
            // would fail to parse.
            int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            // Only the first body line is kept, which is enough for the one-line JSON the module
            // sends.
            requestBody = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
            requestHeaders = exchange.getRequestHeaders();
            // A length of 0 makes the reply chunked, so the rest can still follow after the flush
            // below.
            exchange.sendResponseHeaders(status, first.isEmpty() ? -1 : 0);
            OutputStream out = exchange.getResponseBody();
            out.write(first.getBytes("UTF-8"));
            out.flush();
            try {
                // Non-200 replies skip the wait and leave the flag false.
                firstLineArrivedEarly = status == 200 && firstLine.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(rest.getBytes("UTF-8"));
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Calls post as JS does and returns each message it hands back, as "keep ..." or "invoke ...". */
    private List<String> post(String request) throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        new StreamModule().post(JSON.parseObject(request), new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                messages.add("invoke " + data);
                done.countDown();
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                messages.add("keep " + data);
                // This releases the handler paused in serve.
                firstLine.countDown();
            }
        });
        // The test fails if the final invoke doesn't arrive within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return messages;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void postStreamsEachLineThenCompletes() throws Exception {
        // The "\n\n" across the two chunks yields a blank middle line, which is expected as
        // {"data":""}.
        String url = serve("data: 你好\n", "\ndata: [DONE]\n") + 200;
        assertEquals(Arrays.asList(
                "keep {\"data\":\"data: 你好\"}",
                "keep {\"data\":\"\"}",
                "keep {\"data\":\"data: [DONE]\"}",
                "invoke {\"complete\":true}"),
                post("{'url':'" + url + "','data':{'q':'hi'},"
                        + "'headers':{'Authorization':'Bearer k','Content-Type':'application/json; charset=utf-8'}}"));
        assertTrue("the first line reached JS before the reply ended", firstLineArrivedEarly);
        assertEquals("{\"q\":\"hi\"}", requestBody);
        assertEquals("Bearer k", requestHeaders.getFirst("Authorization"));
        assertEquals("application/json; charset=utf-8", requestHeaders.getFirst("Content-Type"));
    }

    @Test
    public void postEndsAnyOtherStatusWithItsBody() throws Exception {
        // The non-200 body comes back with its line breaks dropped: "bad\n" plus "key" gives
        // "badkey".
        String url = serve("bad\n", "key");
        assertEquals(Arrays.asList("invoke {\"error\":\"badkey\",\"complete\":true,\"status\":401}"),
                post("{'url':'" + url + "401'}"));
        // A 201 is treated as an error too, so only 200 streams.
        assertEquals(Arrays.asList("invoke {\"error\":\"badkey\",\"complete\":true,\"status\":201}"),
                post("{'url':'" + url + "201'}"));
        // The first server is stopped before serve replaces the field, so @After only stops the
        // second.
        server.stop(0);
        assertEquals(Arrays.asList("invoke {\"error\":\"\",\"complete\":true,\"status\":500}"),
                post("{'url':'" + serve("", "") + "500'}"));
    }

    @Test
    public void postEndsAFailureWithItsMessage() throws Exception {
        // The URL fails before any request is made, so the result carries only msg, with no
        // complete or status.
        assertEquals(Arrays.asList("invoke {\"msg\":\"no protocol: \"}"), post("{'url':''}"));
    }
}
