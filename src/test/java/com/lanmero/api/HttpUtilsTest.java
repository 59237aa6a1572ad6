/*
 * Sends real HTTP requests from HttpUtils to a JDK HttpServer on a free local port, which echoes
 * back the method, the raw query and the body. The tests check what reaches the RequestCallBack.
 * Each test gets a new server from startServer, which stopServer stops. hits counts the requests
 * served, which shows whether a reply came from HttpUtils' cache. Recorder keeps what its
 * callbacks received and polls with the main looper idled, so that callbacks posted to the looper
 * can run.
 */
package com.lanmero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.RequestParams;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

	private HttpServer server;
	private String base;
	private final AtomicInteger hits = new AtomicInteger();

	/** Records what a request's callback was given. */
	static class Recorder extends RequestCallBack<String> {
		boolean started;
		String result;
		HttpException error;

		@Override
		public void onStart() {
			started = true;
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			result = responseInfo.result;
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			this.error = error;
		}

		void await() throws InterruptedException {
			// Stops at the first result or error, or after 500 rounds of 10 ms. A timeout leaves
			// both null for the assertions to catch.
			for (int i = 0; i < 500 && result == null && error == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the method, the query and the body of each request.
		server.createContext("/echo", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				hits.incrementAndGet();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				// Reads the whole request body. A GET carries none, so its echo ends in a trailing
				// space.
				for (int b; (b = in.read()) != -1;) {
					body.write(b);
				}
				// getRawQuery keeps percent-escapes as sent and gives null when there is no query,
				// which the POST echo shows as the text null.
				byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
						+ body.toString("UTF-8")).getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getSendsParamsAsQueryAndReusesCachedReply() throws Exception {
		RequestParams params = new RequestParams();
		params.addBodyParameter("city", "杭州");
		HttpUtils http = new HttpUtils();
		// With a 5000 ms cache expiry, the second identical GET inside that window is answered
		// without reaching the server, so hits stays at 1.
		http.configCurrentHttpCacheExpiry(5000L);
		Recorder first = new Recorder();
		Recorder second = new Recorder();

		http.send(HttpRequest.HttpMethod.GET, base + "?page=1", params, first);
		first.await();
		http.send(HttpRequest.HttpMethod.GET, base + "?page=1", params, second);
		second.await();

		assertEquals(true, first.started);
		// For GET the body parameter is appended after the existing page=1 query, with its value's
		// UTF-8 bytes percent-encoded.
		assertEquals("GET page=1&city=%E6%9D%AD%E5%B7%9E ", first.result);
		assertEquals(first.result, second.result);
		assertEquals(1, hits.get());
	}

	@Test
	public void postSendsFormBody() throws Exception {
		RequestParams params = new RequestParams();
		params.addBodyParameter("mobile", "13800000000");
		params.addBodyParameter("pwd", "a b");
		Recorder recorder = new Recorder();

		new HttpUtils().send(HttpRequest.HttpMethod.POST, base, params, recorder);
		recorder.await();

		// POST leaves the URL without a query and sends the params as a form body, so the space in
		// "a b" becomes "+".
		assertEquals("POST null mobile=13800000000&pwd=a+b", recorder.result);
	}

	@Test
	public void refusedConnectionReachesOnFailure() throws Exception {
		// Binding port 0 and then closing the socket gives a port that most likely has no
		// listener, so the connection is refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		Recorder recorder = new Recorder();

		new HttpUtils().send(HttpRequest.HttpMethod.GET, "http://127.0.0.1:" + closedPort + "/", recorder);
		recorder.await();

		assertNotNull(recorder.error);
		// onSuccess must not run when the request fails.
		assertEquals(null, recorder.result);
	}
}
