package com.eltalor.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Test helper: serves a WAV the test makes at /*.wav on loopback and records each request. */
final class LocalServer implements AutoCloseable {
    /** Two seconds of 8 kHz mono 16-bit silence: 44 header bytes, then 16 bytes a millisecond. */
    final byte[] body = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes())
        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(32000).array();
    final List<String> paths = new CopyOnWriteArrayList<>();
    final List<Headers> headers = new CopyOnWriteArrayList<>();
    /** Each answer waits for this, so a test can look at the player before any data comes. */
    volatile CountDownLatch gate = new CountDownLatch(0);
    private final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            headers.add(ex.getRequestHeaders());
            try { gate.await(); } catch (InterruptedException e) { throw new IOException(e); }
            boolean found = ex.getRequestURI().getPath().endsWith(".wav");
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            ex.close();
        });
        server.start();
    }

    /**
     * Runs the main looper and moves the clock on until done holds, or fails after 30 seconds. The
     * player's thread schedules its work on that clock.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 3000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
