package com.belrivia.atom.sdk.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrivia.atom.sdk.network.Call;
import com.belrivia.atom.sdk.utils.JsonUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** The client's own duties: compressed bodies decoded, cancel across threads, shutdown. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private HttpServer server;
    private final CountDownLatch slowReached = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/gzip", exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write("{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                bytes.writeTo(out);
            }
        });
        server.createContext("/slow", exchange -> {
            slowReached.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void gzipBodyIsDecoded() throws IOException {
        HttpClient client = HttpClient.builder().build();
        try (Response response = client.newCall(Request.get(url("/gzip"))).execute()) {
            assertEquals(200, response.responseCode());
            assertEquals("{\"ok\":true}", JsonUtils.getJsonFromBody(response));
        }
    }

    @Test
    public void cancelFromAnotherThreadAbortsBlockedCallAndShutdownRefusesNewOnes() throws Exception {
        HttpClient client = HttpClient.builder().readTimeout(10, TimeUnit.SECONDS).build();
        Call call = client.newCall(Request.get(url("/slow")));
        CompletableFuture<Response> running = CompletableFuture.supplyAsync(() -> {
            try {
                return call.execute();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(slowReached.await(5, TimeUnit.SECONDS));

        call.cancel();
        try {
            running.get(3, TimeUnit.SECONDS);
            fail("cancelled call returned");
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getCause() instanceof IOException);
        }

        client.shutdown();
        try {
            client.newCall(Request.get(url("/gzip"))).execute();
            fail("call after shutdown ran");
        } catch (IOException expected) {
        }
    }
}
