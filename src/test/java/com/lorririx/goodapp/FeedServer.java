/*
 * Runs a local HTTP server on a free port and points the JVM-wide HTTP proxy properties at it, so
 * plain HTTP requests from the code under test reach answer instead of the network. answer opens
 * requested, waits on release for up to 10 seconds, and then picks the body by path. The latches
 * are shared with the test thread: a test swaps in a fresh release latch before any request to
 * hold the answers back. stop releases any waiting handler before shutting the server down and
 * clearing the proxy properties, so every instance has to be stopped.
 */
package com.lorririx.goodapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A podcast feed host on 127.0.0.1, reached through the JVM's HTTP proxy settings, so the data's
 * http://podcasts.example.com/... URLs land here. Any path serves FEED, except /missing.xml (404) and
 * /7.html, a Shoutcast server's STATUS page for the data's live stream.
 * A test can hold the answer back: requested opens on the first request, release lets it go on.
 */
final class FeedServer {
	/**
	 * Three items, and only two of them have an enclosure.
	 */
	static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Feed Title</title><link>http://podcasts.example.com/show</link><description>Feed description</description>"
			+ "<itunes:author>Feed Author</itunes:author><itunes:image href=\"http://podcasts.example.com/show.png\"/>"
			+ "<itunes:category text=\"Education\"/><image><url>http://podcasts.example.com/other.png</url><title>Image</title></image>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://podcasts.example.com/e1.mp3\"/></item>"
			+ "<item><title>Notes</title><description>No audio</description></item>"
			+ "<item><title>Episode 2</title><description><![CDATA[<b>Second</b>]]></description>"
			+ "<enclosure url=\"http://podcasts.example.com/e2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

	static final String STATUS = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";

	/**
	 * Opens on the first request; because its count is one, later requests change nothing.
	 */
	final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * A count of zero never blocks, so answers go out at once unless a test replaces this latch
	 * with one whose count is one.
	 */
	CountDownLatch release = new CountDownLatch(0);
	private final HttpServer server;

	FeedServer() throws IOException {
		// Port 0 lets the system choose a free port, which is read back for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private void answer(HttpExchange exchange) throws IOException {
		requested.countDown();
		try {
			// The result of the wait is ignored, so after 10 seconds the answer is sent anyway.
			release.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		byte[] body = (exchange.getRequestURI().getPath().endsWith("/7.html") ? STATUS : FEED).getBytes("UTF-8");
		boolean missing = exchange.getRequestURI().getPath().endsWith("/missing.xml");
		// A length of -1 sends the 404 with no body.
		exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
		if (!missing) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	void stop() {
		// Released first, so a handler that is still waiting does not hold up the shutdown.
		release.countDown();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
