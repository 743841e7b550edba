/*
 * Checks that an HTTP request the activity makes to a local server hands back either the response
 * body or a failure, which the activity logs under tag "du".
 */
package com.pelrorix.lszg;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BiReportTest extends AppTest {
    @Test
    public void reportAnswerReachesTheActivity() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bi", exchange -> {
            byte[] body = "report-ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = launch(true);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            activity.sendHttpMsg(base + "/bi");
            assertEquals(1, awaitLog("返回参数===report-ok"));
            // No context is registered for /missing, so the server answers with an error status
            // and the activity logs its failure line.
            activity.sendHttpMsg(base + "/missing");
            assertEquals(1, awaitLog("请求失败!"));
        } finally {
            server.stop(0);
        }
    }

    /** Runs the main looper until the handler has logged the text, for five seconds at most. */
    private static long awaitLog(String text) throws InterruptedException {
        // 250 rounds of 20 ms make the five seconds. Sleeping lets the request thread finish, and
        // idleFor(0) then runs whatever it posted to the main looper.
        for (int i = 0; i < 250 && logged("du", text) == 0; i++) {
            Thread.sleep(20);
            idleFor(0);
        }
        return logged("du", text);
    }
}
