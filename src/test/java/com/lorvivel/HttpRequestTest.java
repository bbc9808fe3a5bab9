/*
 * Sends requests through HttpRequest.Send to a local HttpServer and checks the lines that the
 * Start.Engine rule captures from System.out. The server echoes back what it received, so each
 * expected line can be traced to one request. setUp creates and starts the server on a free port
 * and tearDown stops it, so each test gets a fresh server.
 */
package com.lorvivel;

import static org.junit.Assert.assertEquals;

import com.lorvivel.zombies.Start;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests as the engine sends them; its stand-in prints each answer it gets. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	@Rule
	public final Start.Engine engine = new Start.Engine();
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The echo is the method, X-Level, X-Score and body, joined by spaces; an absent
				// header becomes "null" through string concatenation.
				byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Level") + " "
						+ exchange.getRequestHeaders().getFirst("X-Score") + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
				// A request to /error gets 500 and any other path gets 201, both with the echo as
				// the body.
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/error") ? 500 : 201, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void answerComesBackWithItsCodeAndBody() {
		// The expected line shows the header names and values split on "|" and paired in order,
		// giving X-Level 3 and X-Score 42.
		HttpRequest.Send(url + "/", "PUT", "hi".getBytes(), 7, "X-Level|X-Score", "3|42");
		assertEquals("ReceivedResponse 1 201 7 PUT 3 42 hi\n", engine.lines());
	}

	@Test
	public void serverErrorComesBackWithItsCodeAndBodyAndNoServerAsTimedOut() {
		HttpRequest.Send(url + "/error", "GET", null, 8, "", "");
		// With the server stopped, the next request cannot connect, and its line is expected to
		// carry code 0, its id 9 and an empty body.
		server.stop(0);
		HttpRequest.Send(url + "/", "GET", null, 9, null, null);
		assertEquals("ReceivedResponse 1 500 8 GET null null \nReceivedResponse 2 0 9 \n", engine.lines());
	}
}
