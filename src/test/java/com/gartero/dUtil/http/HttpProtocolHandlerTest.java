/*
 * Runs a JDK HttpServer on a free loopback port and posts a form to it through
 * HttpProtocolHandler. It checks that reserved characters and a non-ASCII letter in the values
 * arrive intact after decoding. It also checks that the server's UTF-8 body and content type reach
 * the HttpNotifier's Response callback.
 */
package com.gartero.dUtil.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class HttpProtocolHandlerTest {
	/** Hands each response to the test as "code|content type|body". */
	static class Responses implements HttpNotifier {
		/**
		 * Filled from the handler's callback thread and drained by the test with a timed poll.
		 */
		final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		public void Response(String reqId, int code, String contentType, String response) {
			seen.add(code + "|" + contentType + "|" + response);
		}
		public void DownloadComplete(String reqId, int code, String contentType, String response) { }
		public void SocketError(String resId) { }
		public void Connected(String reqId) { }
		public void ConnectFailed(String resId) { seen.add("failed " + resId); }
		public void proxyAuthenticateFailed(String resId, boolean isreLaunchProxyCnf) { }
	}

	@Test(timeout = 20000)
	public void formValuesArriveWholeAndTheUtf8AnswerAndItsContentTypeComeBack() throws Exception {
		// Answers with the decoded form values in name order, as UTF-8 text.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			Map<String, String> f = new TreeMap<String, String>();
			// A URL-encoded body is ASCII, so ISO-8859-1 maps each byte to one char; each pair is
			// split at its first '=', so everything after it is the value.
			for (String part : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&"))
				f.put(part.substring(0, part.indexOf('=')), URLDecoder.decode(part.substring(part.indexOf('=') + 1), "UTF-8"));
			// The TreeMap orders by name, so the body is the value of a, then the value of b,
			// joined by '|'.
			byte[] out = String.join("|", f.values()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		try {
			Responses responses = new Responses();
			HttpProtocolHandler handler = new HttpProtocolHandler(responses);
			handler.Start();
			Map<String, String> fields = new HashMap<String, String>();
			// '&', '+', '=', '%' and the accented e all need percent-encoding; a raw '&' would
			// split the pair, and a raw '+' would decode as a space.
			fields.put("a", "Jos\u00e9 & Co");
			fields.put("b", "1+1=2 %");
			handler.postURL("cmd", "http://127.0.0.1:" + server.getAddress().getPort() + "/cmd",
					"application/x-www-form-urlencoded", fields, false);
			// The poll waits up to 10 seconds; an entry from ConnectFailed, or none at all, fails
			// this comparison.
			assertEquals("200|text/plain; charset=utf-8|Jos\u00e9 & Co|1+1=2 %", responses.seen.poll(10, TimeUnit.SECONDS));
		} finally {
			// stop(0) shuts the server at once, even when the assertion failed.
			server.stop(0);
		}
	}
}
