package com.dalvanor.dev;

import static com.dalvanor.dev.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackLookupTest {

    private static final class Errors implements TrackLookup.Callback {
        final List<Integer> codes = new ArrayList<>();

        @Override
        public void onResult(TrackLookupResult result) {
            codes.add(0);
        }

        @Override
        public void onError(String errorMsg, int statusCode) {
            codes.add(statusCode);
        }
    }

    @Test
    public void errorsTellUnreachableUnreadableAndHttpStatus() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean garbled = exchange.getRequestURI().getPath().startsWith("/garbled/");
            byte[] body = "<html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(garbled ? 200 : 503, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            Errors errors = new Errors();
            new TrackLookup("http://localhost:" + closedPort + "/").lookup("Song", errors);
            new TrackLookup(base + "garbled/").lookup("Song", errors);
            new TrackLookup(base + "down/").lookup("Song", errors);
            assertEquals("[-1, -3, 503]", errors.codes.toString());

            TrackTags[] tags = {new TrackTags("", "", "")};
            new TrackLookup(base + "down/").requestTags(new TrackLookupResult("1"), result -> tags[0] = result);
            waitFor(() -> tags[0] == null);
            assertNull(tags[0]);
        } finally {
            server.stop(0);
        }
    }
}
