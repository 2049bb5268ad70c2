/*
 * Tests HttpSend.sendGet against a JDK HttpServer on a free loopback port. A 200 body comes back
 * with both \n and \r\n removed; a 404, a 302 whose target would answer 200, and a refused
 * connection all give null.
 */
package com.brinonex.puzzle.nature.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** GET against a server on loopback. */
public class HttpSendTest {

	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back when the base URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = "line one\nline two\r\nend".getBytes();
			if (path.equals("/moved")) {
				exchange.getResponseHeaders().add("Location", "/ok");
				// A length of -1 sends headers with no body.
				exchange.sendResponseHeaders(302, -1);
			} else if (path.equals("/ok")) {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void returnsTheBodyOfA200AndNullOtherwise() throws Exception {
		assertEquals("line oneline twoend", new HttpSend(base + "/ok").sendGet());
		assertNull(new HttpSend(base + "/missing").sendGet());
		assertNull(new HttpSend(base + "/moved").sendGet());

		int closed;
		// Opening and closing a socket yields a port nothing listens on, so the last GET is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertNull(new HttpSend("http://127.0.0.1:" + closed + "/ok").sendGet());
	}
}
