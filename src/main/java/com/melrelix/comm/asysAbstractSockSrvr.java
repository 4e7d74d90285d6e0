/*
 * Provides the shared configuration and the outbound sending machinery for socket servers whose
 * connection, send and shutdown logic lives in subclasses. The setters only store values. The
 * inner DataSender reads m_sotimeout, m_notify and m_debug when it is built and again when it
 * reconnects, so they need to be set first. Each DataSender owns one socket and a FIFO of
 * transactions. putSend queues and wakes it, and run drains the queue through asysSockBase,
 * requeuing at the front and reconnecting on failure. When it gives up, it reports every queued
 * transaction through m_notify and disables itself. When run ends it removes its upper-cased
 * host:port entry from the shared m_outgoing table.
 */
package com.melrelix.comm;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public abstract class asysAbstractSockSrvr {

    /**
     * Receives error, trace and failed-transaction callbacks; DataSender calls it without null
     * checks, so it has to be set before any sender is created.
     */
    protected asysTransactInIF m_notify;
    protected int m_port;
    protected Thread m_listenThread;
    protected Hashtable m_throttle;
    protected int m_maxbuf = 5000;
    protected String m_virtualhost;
    protected String m_virtualip;
    protected int m_virtualport;
    /**
     * Shared between the server and its senders; each DataSender removes its own entry while
     * holding this table's monitor once its run loop ends.
     */
    protected Hashtable m_outgoing = new Hashtable();
    /**
     * Sent as m_srcMach in the transaction a DataSender emits right after reconnecting.
     */
    public String m_ourAddress = "";
    public String m_ourVAddress = "";
    public String m_ourIPAddress = "";
    public String m_ourVIPAddress = "";
    public String m_lastError = "";
    protected String m_svrHost = "";
    protected int m_sotimeout = 0;
    protected boolean m_debug = false;
    protected boolean m_bCheckFileSize = false;
    protected int m_backlog = 0;
    /**
     * A non-empty value turns on trace messages through asysAgent.m_debugTracer in DataSender.
     */
    protected String m_debuggerId = "";

    public asysAbstractSockSrvr() {
    }

    public void setMaxBuff(int buffVal) {
        m_maxbuf = buffVal;
    }

    public void setBacklogSize(int backlog) {
        m_backlog = backlog;
    }

    public void setSoTimeout(int soTimeout) {
        m_sotimeout = soTimeout;
    }

    public void setDebug(boolean flg) {
        m_debug = flg;
    }

    public void setCheckFileSize(boolean flg) {
        m_bCheckFileSize = flg;
    }

    // only the first non-empty debugger id is kept
    public void setDebugger(String debuggerId) {
        if (m_debuggerId == null || m_debuggerId.length() < 1) {
            m_debuggerId = debuggerId;
        }
    }

    public abstract void initialize();

    /**
     * Does nothing in this class; subclasses may override it.
     */
    public void startListening() {
    }

    public abstract void terminate();

    public abstract void sendOut(asysTransact p_t);

    public abstract void getProps(asysParmHashtable p_cfg);

    public abstract void getDetails(String p_list,
                                    asysParmList p_out);

    public abstract void disconnect(String p_channel,
                                    String p_agent);

    // ////////////////////////////////
    // DataSender sends queued transactions to a remote server over a single socket

    public class DataSender
            implements Runnable {

        private Socket m_sSocket;
        private asysSockBase m_sock;
        /**
         * Guarded by this sender's monitor; index 0 is the next transaction to send.
         */
        private Vector m_out = new Vector();
        private int m_tries = 0;
        private String m_server = "";
        /**
         * Inside DataSender, m_port and m_lastError refer to these fields and hide the outer
         * server's fields of the same names.
         */
        private int m_port = 0;
        private int m_maxRate = 0;
        /**
         * Cleared only by rejectAll; once it is false, putSend reports each new transaction as
         * failed instead of queueing it.
         */
        private boolean m_enabled = true;
        private String m_lastError = "";


        /**
         * Wraps the given socket at once. The outer m_sotimeout, m_notify and m_debug values are
         * read here, so later changes reach this sender only when it builds a new socket on
         * reconnect.
         */
        DataSender(Socket p_sock,
                   String p_server,
                   int p_port,
                   int p_maxRate) {
            m_sSocket = p_sock;
            m_sock = new asysSockBase(m_sSocket, false, true, p_maxRate, m_sotimeout);
            m_sock.setNotify(m_notify);
            m_server = p_server;
            m_port = p_port;
            m_maxRate = p_maxRate;
            if (m_debug) {
                m_sock.setDebug(m_debug);
            }
        }

        /**
         * notify wakes run if it is waiting in getSend. With an empty queue getSend then returns
         * null and the loop exits. closeSock sets m_sock to null, so a later send failure skips
         * the reconnect and rejects the queue.
         */
        public synchronized void stop() {
            notify();
            closeSock();
        }

        @Override
        public void run() {
            asysTransact t;
            boolean bok = true;
            while (bok) {
                // Blocks until work arrives. A null result comes from an empty queue on wake-up or
                // from an interrupt, and ends the loop.
                t = getSend();
                if (t != null) {
                    if (m_debuggerId != null && m_debuggerId.length() > 0) {
                        asysAgent.m_debugTracer.logMessage(
                                m_debuggerId,
                                "asysSockSrvr",
                                "DataSender.run(),targetMach:"
                                        + t.m_targetMach
                                        + ",targetAgent:"
                                        + t.m_targetAgent
                                        + ",before m_sock.send()");
                    }
                    // On failure the transaction is requeued before any reconnect attempt, so it
                    // is either resent on the new socket or reported by rejectAll. A socket taken
                    // by stop() counts as a failure that is not reconnected.
                    if (m_sock == null || !m_sock.send(t, null, null)) {
                        m_notify
                                .errorLog("Send error to "
                                        + m_server
                                        + ":"
                                        + Integer.toString(m_port)
                                        + ". Retrying (details="
                                        + (m_sock != null ? m_sock.m_lastError : "")
                                        + ")");
                        putSend(t, true);
                        if (m_sock == null) {
                            m_lastError = "DataSender::m_sock--> instance is null";
                        } else {
                            m_lastError = m_sock.m_lastError;
                        }
                        m_tries++;
                        // A reconnect is attempted only while m_tries is below 2 and the socket was
                        // not taken by stop(). A successful reconnect resets m_tries to 0, so every
                        // send failure that follows a good reconnect retries again. A failed or
                        // skipped reconnect leaves m_sock null, which ends the loop below.
                        if (m_tries < 2 && m_sock != null) {
                            // reconnect and announce ourselves to the remote side
                            closeSock();
                            // closeSock runs first, so the old socket is closed and m_sock stays
                            // null if the new connection throws.
                            try {
                                Socket s = new Socket(m_server, m_port);
                                s.setTcpNoDelay(true);
                                m_sock = new asysSockBase(s, false, true, m_maxRate, m_sotimeout);
                                m_sock.setNotify(m_notify);
                                if (m_debug) {
                                    m_sock.setDebug(m_debug);
                                }
                                asysTransact dt = new asysTransact();
                                // Command 11 carrying our address is the first thing sent on the
                                // new socket; m_tries is reset to 0 whatever that send returns.
                                dt.m_cmd = 11;
                                dt.m_srcMach = m_ourAddress;
                                if (m_debuggerId != null && m_debuggerId.length() > 0) {
                                    asysAgent.m_debugTracer.logMessage(
                                            m_debuggerId,
                                            "asysSockSrvr",
                                            "DataSender.run(),targetMach:"
                                                    + dt.m_targetMach
                                                    + ",targetAgent:"
                                                    + dt.m_targetAgent
                                                    + ",before the second of m_sock.send()");
                                }
                                m_sock.send(dt, null, null);
                                m_tries = 0;
                                if (m_debuggerId != null && m_debuggerId.length() > 0) {
                                    asysAgent.m_debugTracer.logMessage(
                                            m_debuggerId,
                                            "asysSockSrvr",
                                            "DataSender.run(),targetMach:"
                                                    + dt.m_targetMach
                                                    + ",targetAgent:"
                                                    + dt.m_targetAgent
                                                    + ",after the second of m_sock.send()");
                                }
                            } catch (Exception ex) {
                                m_lastError = "DataSender::Connect--> " + ex.getMessage();
                            }
                        }
                        // Reached only when the reconnect failed or the sender was stopped. Queued
                        // work is reported as an error and later putSend calls are rejected
                        // immediately.
                        if (m_sock == null) {
                            m_notify
                                    .errorLog("Can't communicate with "
                                            + m_server
                                            + ":"
                                            + Integer.toString(m_port));
                            rejectAll();
                            bok = false;
                        }
                    }
                    if (m_debuggerId != null && m_debuggerId.length() > 0) {
                        asysAgent.m_debugTracer.logMessage(
                                m_debuggerId,
                                "asysSockSrvr",
                                "DataSender.run(),targetMach:"
                                        + t.m_targetMach
                                        + ",targetAgent:"
                                        + t.m_targetAgent
                                        + ",after m_sock.send()");
                    }
                    t = null;
                } else {
                    bok = false;
                }
            }
            // Also covers the exit after a null getSend result; closeSock does nothing when m_sock
            // is already null.
            closeSock();
            // Remove from outgoing if this was our connection
            synchronized (m_outgoing) {
                String key;
                // Example: server "host1" on port 9000 gives key "HOST1:9000", the same format
                // getDetails returns.
                key = m_server.toUpperCase() + ":" + Integer.toString(m_port);
                m_outgoing.remove(key);
                if (m_debuggerId != null && m_debuggerId.length() > 0) {
                    asysAgent.m_debugTracer.logMessage(
                            m_debuggerId,
                            "asysSockSrvr",
                            "DataSender.run(),Q_out.remove("
                                    + key
                                    + "),Q_out.size():"
                                    + m_outgoing.size());
                }
            }
        }

        /**
         * Waits at most once: wait releases this monitor so putSend or stop can run, and if the
         * queue is still empty on wake-up the result is null. Any exception, InterruptedException
         * included, is swallowed and also yields null.
         */
        private synchronized asysTransact getSend() {
            asysTransact ret = null;
            try {
                if (m_out.size() == 0) {
                    wait();
                }
                if (m_out.size() > 0) {
                    ret = (asysTransact)m_out.elementAt(0);
                    m_out.removeElementAt(0);
                    m_notify.trace("getSend size=" + Integer.toString(m_out.size()));
                }
            } catch (Exception e) {
            }
            return ret;
        }

        /**
         * run passes atFront=true to put a failed transaction back ahead of newer ones, which
         * keeps the send order. notify is issued even when the transaction was rejected rather
         * than queued.
         */
        public synchronized void putSend(asysTransact t,
                                         boolean atFront) {
            if (m_enabled) {
                m_notify.trace("putSend size=" + Integer.toString(m_out.size()));
                if (atFront) {
                    m_out.insertElementAt(t, 0);
                } else {
                    m_out.addElement(t);
                }
            } else {
                m_notify.errorTransaction(t, m_lastError);
            }

            notify();
        }

        /**
         * Called after the failed transaction was requeued, so that one is reported too, each with
         * this sender's last error text. After the queue is cleared, m_enabled is set false.
         */
        private synchronized void rejectAll() {
            asysTransact t;
            for (int i = 0; i < m_out.size(); i++) {
                t = (asysTransact)m_out.elementAt(i);
                m_notify.errorTransaction(t, m_lastError);
            }
            m_out.removeAllElements();
            m_enabled = false;
        }

        /**
         * Synchronized so that stop on another thread and run do not both close the same socket;
         * m_sock is set to null so callers can tell that no socket is left.
         */
        private synchronized void closeSock() {
            if (m_sock != null) {
                m_sock.Close();
                m_sock = null;
            }
        }

        /**
         * Fills d with the host:port key and the socket's sent and files-sent counters. It uses
         * "-" for both counters when no socket is open, and returns the key.
         */
        public synchronized String getDetails(asysParmVector d) {
            String key;
            key = m_server.toUpperCase() + ":" + Integer.toString(m_port);
            if (m_sock != null) {
                d
                        .setValues(key, Integer.toString(m_sock.m_sent), Integer
                                .toString(m_sock.m_filesSent));
            } else {
                d
                        .setValues(key, "-", "-");
            }
            return key;
        }

    }

}
