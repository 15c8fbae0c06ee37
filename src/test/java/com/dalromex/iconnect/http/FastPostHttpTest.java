/*
 * Posts form fields through the three post variants to a loopback server that records the latest
 * request's headers and body. It then checks form encoding, the User-Agent, and the device and
 * Authorization headers each variant adds. It also checks that posting to a stopped server yields
 * an empty string. Each post overwrites the recorded headers and body, so every assertion reads
 * the request sent just before it.
 */
package com.dalromex.iconnect.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Build;

import com.dalromex.iconnect.TestSupport;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A plain HTTP server on the loopback address here records what each post sends. */
public class FastPostHttpTest extends TestSupport {

    /**
     * The space and the non-ASCII letter test encoding: the body must read code=V+1&n=%C3%A9, a
     * space becoming plus and é its two UTF-8 bytes percent-encoded.
     */
    private final List<NameValuePair> fields = Arrays.<NameValuePair>asList(new BasicNameValuePair("code", "V 1"), new BasicNameValuePair("n", "é"));
    private HttpServer server;
    private String url;
    private Headers headers;
    private String body;

    @Before
    public void startRecorder() throws Exception {
        storeAccount();
        // Port 0 lets the system pick a free port, which is read back into url once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            headers = exchange.getRequestHeaders();
            // The whole body is read before answering; these fields are written on the server's
            // thread and read by the test after request has returned.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "answer".getBytes(StandardCharsets.UTF_8);
            // The length given is the exact byte count, so the client receives a body of known
            // length holding the text answer.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/form";
    }

    @After
    public void stopRecorder() {
        server.stop(0);
    }

    /**
     * Builds the expected header: the credentials joined by a colon, UTF-8 encoded, then Base64,
     * e.g. user:pw becomes Basic dXNlcjpwdw==.
     */
    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void eachVariantPostsFieldsWithItsHeaders() {
        // A null entry sits in the extra header list; the request must still succeed and still
        // send X-Extra.
        ArrayList<FastPostHttpHeader> extra = new ArrayList<FastPostHttpHeader>(Arrays.asList(new FastPostHttpHeader("X-Extra", "1"), null));
        assertEquals("answer", new FastPostHttp().request(fields, url, extra));
        assertEquals("code=V+1&n=%C3%A9", body);
        assertEquals("iConnect/1.0", headers.getFirst("User-Agent"));
        // The device name header carries Build.MODEL, while the device id header only has to be
        // present.
        assertEquals(Build.MODEL, headers.getFirst(FastPostHttp.DEVICE_NAME_HEADER));
        assertNotNull(headers.get(FastPostHttp.DEVICE_ID_HEADER));
        // The plain variant authenticates with the constant USERNAME:PASSWORD pair, whereas
        // FastPostHttpUserAuth below uses the stored account's USER and PASSWORD.
        assertEquals(basic("USERNAME:PASSWORD"), headers.getFirst("Authorization"));
        assertEquals("1", headers.getFirst("X-Extra"));

        assertEquals("answer", new FastPostHttpUserAuth().request(fields, url));
        assertEquals(basic(USER + ":" + PASSWORD), headers.getFirst("Authorization"));

        // The variant without headers drops only the two device headers; the User-Agent and the
        // constant credentials remain.
        assertEquals("answer", new FastPostHttpWithoutHeaders().request(fields, url));
        assertNull(headers.get(FastPostHttp.DEVICE_NAME_HEADER));
        assertNull(headers.get(FastPostHttp.DEVICE_ID_HEADER));
        assertEquals("iConnect/1.0", headers.getFirst("User-Agent"));
        assertEquals(basic("USERNAME:PASSWORD"), headers.getFirst("Authorization"));
    }

    @Test
    public void failedRequestGivesEmptyText() {
        // Stopping the server first makes the connection fail, and that failure comes back as an
        // empty string, not as an exception.
        server.stop(0);
        assertEquals("", new FastPostHttp().request(fields, url));
    }
}
