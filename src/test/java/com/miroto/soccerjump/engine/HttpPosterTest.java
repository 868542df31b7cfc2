/*
 * Checks HttpPoster against a local HTTP server that echoes each request body and answers a body
 * of "fail" with status 500. Two failing requests and four good ones are queued back to back, and
 * the listener records an "error" or the echoed text for each. The test expects the six results in
 * send order. It also expects four failing tries on the server's counter, matching the
 * one-or-three-tries rule in the test's name for the requests sent with false and with true.
 */
package com.miroto.soccerjump.engine;

import static org.junit.Assert.assertEquals;

import com.miroto.soccerjump.Phone;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpPosterTest {
	@Test
	public void failuresReachTheErrorHandlerAfterOneOrThreeTriesAndRepliesKeepTheirOrder() throws Exception {
		AtomicInteger failedTries = new AtomicInteger();
		// echoes each body; "fail" gets an error status
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			boolean fail = new String(body).equals("fail");
			if (fail)
				failedTries.incrementAndGet();
			exchange.sendResponseHeaders(fail ? 500 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// The callbacks fill this list while the test thread reads it inside await, so it is
			// synchronized.
			List<String> got = Collections.synchronizedList(new ArrayList<>());
			HttpPosterListener listener = new HttpPosterListener() {
				public void handleHttpError(String error) {
					got.add("error");
				}

				public void receiveHttpResponse(String content) {
					got.add(content);
				}
			};
			// The server was bound to port 0, so the system picked a free port, which is read back
			// here; the handler answers any path, so the path is never checked.
			HttpPoster poster = new HttpPoster("http://127.0.0.1:" + server.getAddress().getPort() + "/highScore.php");
			poster.sendRequest("fail", listener, false);
			poster.sendRequest("fail", listener, true);
			for (int i = 0; i < 4; i++)
				poster.sendRequest("reply " + i, listener, false);
			Phone.await(() -> got.size() == 6);
			assertEquals(Arrays.asList("error", "error", "reply 0", "reply 1", "reply 2", "reply 3"), got);
			// 4 is 1 try for the request sent with false plus 3 tries for the one sent with true.
			assertEquals(4, failedTries.get());
		} finally {
			server.stop(0);
		}
	}
}
