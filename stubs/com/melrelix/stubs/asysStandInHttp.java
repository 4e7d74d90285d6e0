package com.melrelix.stubs;

import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysSockBase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * STAND-IN for the archive server's HTTP gateway (not the real one): each POST body is one frame,
 * read with the project's asysSockBase, answered by the stand-in's dispatcher, and the response
 * body is the reply frame.
 */
public class asysStandInHttp implements HttpHandler {
	private asysStandInServer m_host;
	private HttpServer m_http;

	public asysStandInHttp(asysStandInServer host, int port) throws Exception {
		m_host = host;
		m_http = HttpServer.create(new InetSocketAddress(port), 0);
		m_http.createContext("/", this);
		m_http.start();
	}

	public void stop() {
		m_http.stop(0);
	}

	public void handle(HttpExchange ex) {
		try {
			asysSockBase sock = new asysSockBase(new ExchangeSocket(ex), true, true, 0, 0);
			asysTransact t = sock.receive(null);
			asysTransact r = (t != null) ? m_host.answer(t) : null;
			ex.sendResponseHeaders(r != null ? 200 : 400, 0);
			if (r != null)
				sock.send(r, null, null);
		}
		catch (Exception e) {
			System.err.println("stand-in http: " + e);
		}
		ex.close();
	}

	// A socket whose streams are the exchange's request and response bodies
	static class ExchangeSocket extends Socket {
		private HttpExchange m_ex;

		ExchangeSocket(HttpExchange ex) {
			m_ex = ex;
		}

		public InputStream getInputStream() {
			return m_ex.getRequestBody();
		}

		public OutputStream getOutputStream() {
			return m_ex.getResponseBody();
		}
	}
}
