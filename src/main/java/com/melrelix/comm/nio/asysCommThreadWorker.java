package com.melrelix.comm.nio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Base of the workers of an asysCommThreadPool: one worker per pool thread. The pool hands it a
 * readable session (receiveProcess) or a session with a transaction to send (sendProcess); the
 * methods here read and write the session's channel for those hooks.
 */
public abstract class asysCommThreadWorker {
	private asysByteBufferPool m_bufferPool = null;
	private IWorkerObserver m_observer = null;
	String m_name = "";
	asysCommThreadPool<?> m_pool = null;		// the pool running this worker
	private Selector m_waitSelector = null;		// waits for a non-blocking channel to be ready

	public asysCommThreadWorker() {
	}

	/**
	 * The pool makes every worker through this kind of constructor. The name and the wait selector
	 * are not copied; the pool sets the name afterwards.
	 */
	public asysCommThreadWorker(asysCommThreadWorker other) {
		m_bufferPool = other.m_bufferPool;
		m_observer = other.m_observer;
		m_pool = other.m_pool;
	}

	public asysCommThreadWorker(asysByteBufferPool bufferPool, int workerNo) {
		m_bufferPool = bufferPool;
		m_name = "CommWorker-" + workerNo;
	}

	public void setBufferPool(asysByteBufferPool bufferPool) {
		m_bufferPool = bufferPool;
	}

	public void setObserver(IWorkerObserver observer) {
		m_observer = observer;
	}

	public IWorkerObserver getObserver() {
		return m_observer;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * Reads exactly n bytes, never more (file bytes may follow), through a block of the buffer
	 * pool. At end of stream the connection is closed and null returned.
	 */
	public byte[] getMessage(Session session, int n) throws IOException {
		SocketChannel ch = session.getSocketChannel();
		// An n of 0 returns an empty array without reading; a negative n throws
		// NegativeArraySizeException.
		byte[] ret = new byte[n];
		ByteBuffer buf = m_bufferPool.allocate();
		try {
			int got = 0;
			while (got < n) {
				buf.clear();
				// The limit caps each read at the bytes still wanted, so later bytes stay in the
				// socket. For n 100000 the reads are 65536 and then 34464 bytes.
				buf.limit(Math.min(buf.capacity(), n - got));
				int r = ch.read(buf);
				if (r < 0) {
					// Returns null once the peer has closed; any bytes already read are discarded.
					closeConnection(session, true);
					return null;
				}
				if (r == 0) {
					// No data yet on the non-blocking channel: wait up to a second, then read
					// again.
					waitFor(ch, SelectionKey.OP_READ);
				} else {
					buf.flip();
					buf.get(ret, got, r);
					got += r;
				}
			}
		} finally {
			// Released in finally, so an exception or end of stream cannot keep the block from the
			// other workers.
			m_bufferPool.release(buf);
		}
		return ret;
	}

	/**
	 * Blocking mode for the file bytes: the channel leaves the pool's selector first (a registered
	 * channel can't block); the pool registers it again when the job is done.
	 */
	public void configureBlocking(Session session, boolean block) throws IOException {
		// deregister waits until the pool's selector has let the channel go;
		// configureBlocking(true) throws IllegalBlockingModeException while the channel is
		// registered.
		if (block) m_pool.deregister(session);
		session.getSocketChannel().configureBlocking(block);
	}

	// Unbuffered stream of the channel (blocking mode only)
	public InputStream getInputStream(Session session) throws IOException {
		// Reads from this stream throw IllegalBlockingModeException while the channel is
		// non-blocking.
		return session.getSocketChannel().socket().getInputStream();
	}

	/**
	 * Writes all of data; with withLength true as a frame: the 8-byte length header asysSockBase
	 * reads (ASCII digits, left-justified, space-padded), then data.
	 */
	public void write(Session session, byte[] data, boolean withLength) throws IOException {
		SocketChannel ch = session.getSocketChannel();
		ByteBuffer body = ByteBuffer.wrap(data);
		ByteBuffer[] out;
		if (withLength) {
			out = new ByteBuffer[] { ByteBuffer.wrap(String.format("%-8d", data.length).getBytes("US-ASCII")), body };
		} else {
			out = new ByteBuffer[] { body };
		}
		// A gathering write that loops until header and body are both sent; a write of zero bytes
		// waits for room.
		while (out[0].hasRemaining() || body.hasRemaining()) {
			if (ch.write(out) == 0) waitFor(ch, SelectionKey.OP_WRITE);
		}
	}

	// Closes the channel; with notify the observer is told (disconnected)
	public void closeConnection(Session session, boolean notify) {
		m_pool.closeChannel(session);
		// Without notify, the observer is not told about the close.
		if (notify && m_observer != null) m_observer.disconnected(session);
	}

	protected abstract void receiveProcess(Session session) throws Exception;

	protected abstract void sendProcess(Session session) throws Exception;

	// called when the worker is done with a job
	protected abstract void fireReleased();

	// Waits (a second at most) for the non-blocking channel to be ready for op
	private void waitFor(SocketChannel ch, int op) throws IOException {
		if (m_waitSelector == null) m_waitSelector = Selector.open();
		// Uses this worker's own selector, not the pool's. The channel must be non-blocking here.
		SelectionKey key = ch.register(m_waitSelector, op);
		// A timeout simply returns, and the caller retries its read or write.
		m_waitSelector.select(1000);
		// Cancelling and then calling selectNow frees the channel from this selector; otherwise
		// the next register would throw CancelledKeyException.
		key.cancel();
		m_waitSelector.selectNow();
	}

	/**
	 * Called on the pool thread as it ends.
	 */
	void stop() {
		if (m_waitSelector != null) {
			try {
				m_waitSelector.close();
			} catch (IOException e) {
			}
		}
	}
}
