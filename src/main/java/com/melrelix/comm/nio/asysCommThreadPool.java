package com.melrelix.comm.nio;

import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.comm.asysTransactInIF;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Vector;

/**
 * The NIO server's threads: one selector thread that watches the idle sessions for input, and
 * worker threads (core at the start, up to max when all are busy), each with its own copy of the
 * prototype worker. A readable session goes to a worker's receiveProcess, a session with a
 * transaction to send to its sendProcess. A session is served by one worker at a time and is not
 * watched by the selector meanwhile; when its jobs are done it is watched again.
 */
public class asysCommThreadPool<T extends asysCommThreadWorker> {
	/**
	 * The worker loop compares a job's kind with == against these constants, which holds because
	 * jobs only ever carry these two objects.
	 */
	private static final Integer RECEIVE = 0;
	private static final Integer SEND = 1;

	private asysByteBufferPool m_bufferPool;
	private int m_core;
	private int m_max;
	private boolean m_wait = true;
	private asysTransactInIF m_notify = null;
	private T m_prototype = null;
	private Selector m_selector = null;
	private volatile boolean m_running = false;
	private Vector<Session> m_toWatch = new Vector<Session>();		// to register for reading (selector thread)
	private Vector<Object[]> m_jobs = new Vector<Object[]>();		// {RECEIVE or SEND, Session}
	private Vector<Session> m_busy = new Vector<Session>();			// sessions a worker is serving
	private Vector<WorkerThread> m_threads = new Vector<WorkerThread>();
	private int m_idle = 0;

	public asysCommThreadPool(asysByteBufferPool bufferPool, int core, int max) {
		m_bufferPool = bufferPool;
		m_core = core;
		// max is never below core: core 4 with max 2 gives max 4.
		m_max = Math.max(core, max);
	}

	// true: with every worker busy and max reached, new connections wait for a worker; false: refused
	public void setWait(boolean wait) {
		m_wait = wait;
	}

	public void setNotify(asysTransactInIF notify) {
		m_notify = notify;
	}

	// Opens the selector and starts its thread and the core workers (copies of prototype)
	public void initialize(T prototype) throws Exception {
		m_prototype = prototype;
		m_selector = Selector.open();
		// This is set before the selector thread starts; otherwise selectLoop would end at once.
		m_running = true;
		Thread sel = new Thread(new Runnable() {
			public void run() {
				selectLoop();
			}
		}, "asysCommSelector");
		// Daemon threads do not keep the JVM alive on their own.
		sel.setDaemon(true);
		sel.start();
		// addWorker reads and changes m_threads, so it runs under the pool lock.
		synchronized (this) {
			for (int i = 0; i < m_core; i++) addWorker();
		}
	}

	/**
	 * Takes a new connection: watched for input from now on. false (and the channel closed) when
	 * the pool is stopped, or full and not waiting.
	 */
	public boolean dispatchConnection(Session session) {
		boolean refuse;
		synchronized (this) {
			// When waiting is allowed, a connection is taken even if every worker is busy; its
			// jobs queue until a worker is free.
			refuse = !m_running || (!m_wait && m_idle == 0 && m_threads.size() >= m_max);
		}
		try {
			// The channel must be non-blocking before the selector can register it.
			if (!refuse) session.getSocketChannel().configureBlocking(false);
		} catch (IOException e) {
			refuse = true;
		}
		if (refuse) {
			closeChannel(session);
			return false;
		}
		watch(session);
		// connected comes after watch, so the selector may already be watching the session before
		// the observer hears of it.
		if (m_prototype.getObserver() != null) m_prototype.getObserver().connected(session);
		return true;
	}

	// A worker sends the session's current data (sendProcess), then tells the observer (sent)
	public void sendOut(Session session) {
		queueJob(SEND, session);
	}

	// Drops the session's waiting jobs and closes its channel
	public void requestClose(Session session) {
		synchronized (this) {
			// Going backwards means a removal does not skip the next entry. A job a worker has
			// already taken still runs.
			for (int i = m_jobs.size() - 1; i >= 0; i--) {
				if (m_jobs.get(i)[1] == session) m_jobs.remove(i);
			}
		}
		closeChannel(session);
	}

	// Stops the selector (closing the channels it watches) and the workers (after their job)
	public void terminate() {
		synchronized (this) {
			m_running = false;
			// Waiting jobs are dropped, and notifyAll wakes the idle workers so that nextJob
			// returns null and they end.
			m_jobs.clear();
			notifyAll();
		}
		// wakeup makes select return, so selectLoop sees m_running is false and closes every
		// watched channel.
		if (m_selector != null) m_selector.wakeup();
	}

	// false once terminate has been called
	public boolean isRunning() {
		return m_running;
	}

	// One row per worker: name, busy or idle, link id served, jobs done
	public synchronized void getDetails(asysParmList details) {
		for (int i = 0; i < m_threads.size(); i++) {
			WorkerThread th = m_threads.get(i);
			asysParmVector row = new asysParmVector();
			row.setValues(th.m_worker.getName(), (th.m_current != null) ? "busy" : "idle",
					(th.m_current != null) ? th.m_current.getSessionId().toString() : "",
					Integer.toString(th.m_jobsDone));
			details.add(row);
		}
	}

	// core, max, worker threads, busy workers, waiting jobs
	public synchronized int[] getStatus() {
		return new int[] { m_core, m_max, m_threads.size(), m_busy.size(), m_jobs.size() };
	}

	void closeChannel(Session session) {
		try {
			session.getSocketChannel().close();
		} catch (IOException e) {
		}
		// a registered channel is really closed when the selector lets it go
		if (m_selector != null) m_selector.wakeup();
	}

	// Takes the channel off the selector; returns once it is no longer registered
	void deregister(Session session) throws IOException {
		SocketChannel ch = session.getSocketChannel();
		SelectionKey key = ch.keyFor(m_selector);
		// After cancel, the channel stays registered until the selector's next select, so keep
		// waking it until the channel is let go.
		if (key != null) key.cancel();
		while (ch.isRegistered()) {
			m_selector.wakeup();
			try {
				// Polls every millisecond; an interrupt becomes an InterruptedIOException.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Waiting for the selector");
			}
		}
	}

	private synchronized void watch(Session session) {
		m_toWatch.add(session);
		// Only the selector thread registers channels; wakeup unblocks its select so it sees the
		// new entry.
		m_selector.wakeup();
	}

	private synchronized void queueJob(Integer kind, Session session) {
		// After terminate, new jobs are dropped without notice.
		if (!m_running) return;
		m_jobs.add(new Object[] { kind, session });
		// A worker is added only when none is idle, and never beyond max.
		if (m_idle == 0 && m_threads.size() < m_max) addWorker();
		notifyAll();
	}

	private synchronized boolean hasJob(Session session) {
		for (int i = 0; i < m_jobs.size(); i++) {
			if (m_jobs.get(i)[1] == session) return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void addWorker() {
		try {
			// Each worker is built by the subclass's constructor that takes its own class. Without
			// such a constructor no worker is made and the error is only logged.
			T w = (T) m_prototype.getClass().getConstructor(m_prototype.getClass()).newInstance(m_prototype);
			w.m_pool = this;
			// Workers are numbered in creation order, from CommWorker-1.
			w.m_name = "CommWorker-" + (m_threads.size() + 1);
			w.setBufferPool(m_bufferPool);
			WorkerThread th = new WorkerThread(w);
			m_threads.add(th);
			th.start();
		} catch (Exception e) {
			if (m_notify != null) m_notify.errorLog("Worker not created (" + e + ")");
		}
	}

	private synchronized Object[] nextJob(WorkerThread th) {
		// While a worker waits here it counts as idle; queueJob and dispatchConnection use that
		// count to decide on a new worker.
		m_idle++;
		try {
			while (m_running) {
				for (int i = 0; i < m_jobs.size(); i++) {
					Session s = (Session) m_jobs.get(i)[1];
					// Jobs of a session another worker is serving are skipped, so two workers
					// never handle one session at once. One session's jobs run in queue order.
					if (!m_busy.contains(s)) {
						m_busy.add(s);
						th.m_current = s;
						return m_jobs.remove(i);
					}
				}
				// Woken by queueJob, jobDone and terminate.
				wait();
			}
		} catch (InterruptedException e) {
		} finally {
			// An interrupt ends the worker just as terminate does.
			m_idle--;
		}
		return null;
	}

	private synchronized void jobDone(WorkerThread th, Session session) {
		m_busy.remove(session);
		th.m_current = null;
		th.m_jobsDone++;
		// Another job waits for this session, so a worker is woken for it instead of watching the
		// channel again.
		if (hasJob(session)) {
			notifyAll();
		} else if (m_running && session.getSocketChannel().isOpen()) {
			watch(session);
		}
	}

	private void selectLoop() {
		try {
			while (m_running) {
				// Returns on input, or on a wakeup from watch, closeChannel, deregister or
				// terminate.
				m_selector.select();
				// Registration happens only on this thread, after select has returned.
				registerWaiting();
				Iterator<SelectionKey> it = m_selector.selectedKeys().iterator();
				while (it.hasNext()) {
					SelectionKey key = it.next();
					// Removed by hand, because the selector never clears its selected-key set
					// itself.
					it.remove();
					try {
						if (key.isReadable()) {
							// Read interest is cleared so that the same input does not queue a
							// second receive while the first job waits.
							key.interestOps(0);
							queueJob(RECEIVE, (Session) key.attachment());
						}
					} catch (CancelledKeyException e) {
						// taken by a worker or closed meanwhile
					}
				}
			}
		} catch (Exception e) {
			if (m_notify != null) m_notify.errorLog("Selector stopped (" + e + ")");
		} finally {
			// On stop or on failure, every channel still registered is closed, and then the
			// selector.
			for (SelectionKey key : m_selector.keys()) {
				try {
					key.channel().close();
				} catch (IOException e) {
				}
			}
			try {
				m_selector.close();
			} catch (IOException e) {
			}
		}
	}

	// Selector thread: watches the sessions that are idle (no job running or waiting) for input
	private void registerWaiting() {
		synchronized (this) {
			for (int i = 0; i < m_toWatch.size(); i++) {
				Session s = m_toWatch.get(i);
				SocketChannel ch = s.getSocketChannel();
				// Skipped sessions leave the list as well; jobDone watches them again when their
				// jobs end.
				if (m_busy.contains(s) || hasJob(s) || !ch.isOpen()) continue;
				try {
					// A worker may have left the channel in blocking mode for file bytes.
					if (ch.isBlocking()) ch.configureBlocking(false);
					SelectionKey key = ch.keyFor(m_selector);
					// A key that is still valid only needs its read interest back.
					if (key != null && key.isValid()) {
						key.interestOps(SelectionKey.OP_READ);
					} else {
						if (key != null) m_selector.selectNow();	// let the cancelled key go
						ch.register(m_selector, SelectionKey.OP_READ, s);
					}
				} catch (Exception e) {
					// A failed registration is only noted on the session, which is then not
					// watched.
					s.setLastError(e.getMessage());
				}
			}
			m_toWatch.clear();
		}
	}

	class WorkerThread extends Thread {
		T m_worker;
		volatile Session m_current = null;
		volatile int m_jobsDone = 0;

		WorkerThread(T worker) {
			super(worker.getName());
			m_worker = worker;
			setDaemon(true);
		}

		public void run() {
			Object[] job;
			while ((job = nextJob(this)) != null) {
				Session s = (Session) job[1];
				try {
					if (job[0] == RECEIVE) {
						m_worker.receiveProcess(s);
					} else {
						m_worker.sendProcess(s);
						if (m_worker.getObserver() != null) m_worker.getObserver().sent(s);
					}
				} catch (Exception e) {
					// A failing job is logged and noted on the session, and the worker goes on
					// with the next job.
					s.setLastError(e.getMessage());
					if (m_notify != null) m_notify.errorLog("[" + getName() + "] " + e);
				}
				// fireReleased runs before jobDone, so the worker is done with the job before the
				// session can be watched or served again.
				m_worker.fireReleased();
				jobDone(this, s);
			}
			// Reached once nextJob returns null, after terminate or an interrupt.
			m_worker.stop();
		}
	}
}
