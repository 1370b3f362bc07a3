/*
 * Runs JsonRequestTask synchronously against a JDK HttpServer on a free local port. The server
 * records the method, headers and body it received, and the test checks the plugin result sent to
 * the callback. Success, an HTTP error status, an unresolvable host and a refused connection are
 * each checked for their exact JSON message.
 */
package app.loader;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import net.velberio.marino.StartedApp;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonRequestTaskTest {
    private final StartedApp app = new StartedApp();
    private String method;
    private String body;
    private Headers headers;

    /** Posts {"name": "Marino"} with the header X-Client: marino and gives the first result */
    private PluginResult post(String url) throws Exception {
        HashMap<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("X-Client", "marino");
        StartedApp.Callback callback = new StartedApp.Callback(app.webView);
        new JsonRequestTask(url, new JSONObject().put("name", "Marino"), requestHeaders, callback).run();
        return callback.first();
    }

    /** Posts to a server of the test that answers status with its body */
    private PluginResult postToServer(int status, String reply) throws Exception {
        // Port 0 picks a free port; the real port is read back from getAddress to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // The request body is drained before replying and kept as UTF-8 for the assertions.
            try (InputStream input = exchange.getRequestBody()) {
                input.transferTo(received);
            }
            body = received.toString("UTF-8");
            byte[] bytes = reply.getBytes("UTF-8");
            // The length argument sets Content-Length to the reply's byte count.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            return post("http://127.0.0.1:" + server.getAddress().getPort() + "/api");
        } finally {
            // Stopped with no delay even if post throws, so no test leaves the server running.
            server.stop(0);
        }
    }

    private static void assertResult(PluginResult.Status status, String json, PluginResult result) {
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(json, result.getMessage());
    }

    @Test
    public void postsTheJsonAndReportsTheReply() throws Exception {
        PluginResult result = postToServer(200, "{\"ok\":true}");

        assertEquals("POST", method);
        assertEquals("{\"name\":\"Marino\"}", body);
        assertEquals("marino", headers.getFirst("X-Client"));
        assertEquals("application/json", headers.getFirst("Accept"));
        assertEquals("application/json", headers.getFirst("Content-Type"));
        // The reply body is passed back as a string under data, which is why its quotes appear
        // escaped inside the JSON.
        assertResult(PluginResult.Status.OK, "{\"status\":200,\"data\":\"{\\\"ok\\\":true}\"}", result);
    }

    @Test
    public void aFailedStatusReportsTheErrorBody() throws Exception {
        assertResult(PluginResult.Status.ERROR, "{\"status\":404,\"error\":\"missing\"}", postToServer(404, "missing"));
    }

    @Test
    public void anUnknownHostReportsStatusZero() throws Exception {
        // .invalid is a reserved top-level domain, so resolution fails whatever the network.
        assertResult(PluginResult.Status.ERROR, "{\"status\":0,\"error\":\"The host could not be resolved\"}",
                post("http://unknown.host.invalid/api"));
    }

    @Test
    public void aRefusedConnectionReportsAnError() throws Exception {
        int port;
        // The port is bound and then released, leaving a port with no listener, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Unlike the unknown-host case, this message has no status field.
        assertResult(PluginResult.Status.ERROR, "{\"error\":\"There was an error with the request\"}",
                post("http://127.0.0.1:" + port + "/api"));
    }
}
