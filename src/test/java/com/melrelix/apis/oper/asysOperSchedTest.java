/*
 * Checks the scheduler's run history and its parameter validation through the oper classes. The
 * overridden newServer gives the server a history file of four runs, written to a temporary
 * folder. The first test checks that retrieve sorts runs by start, formats start times and
 * durations, shows an empty agent as Executable and filters by task id. The second fills a task's
 * fields and parameters, copies them into a parameter object and checks that validate names the
 * first empty one.
 */
package com.melrelix.apis.oper;

import static org.junit.Assert.assertEquals;

import com.melrelix.stubs.asysStandInServer;
import com.melrelix.stubs.asysStandInTestBase;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scheduler's run history and parameter check against the stand-in's scheduler agent.
 */
public class asysOperSchedTest extends asysStandInTestBase {
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Override
	protected asysStandInServer newServer(int port) throws Exception {
		// Each line holds a task id, start, end, status, a type code, an agent and a command; the
		// T1 line has an empty agent, and the T3 line an 8-digit start.
		File hist = m_tmp.newFile("schedhist.txt");
		FileWriter w = new FileWriter(hist);
		w.write("T2,20240301120000000,20240301130101500,OK,XVARM,ARCHIVE,Purge\n");
		w.write("T1,20240302080000000,20240303090102000,FAILED,EXE,,/bin/backup\n");
		w.write("T2,20240228235959000,20240229000000000,OK,XVARM,ARCHIVE,Purge\n");
		w.write("T3,20240304,20240304090000000,OK,XVARM,ARCHIVE,Scan\n");
		w.close();
		return new asysStandInServer(port, hist.getPath());
	}

	@Test
	public void historyIsFormattedAndSorted() {
		asysOperSchedHist h = new asysOperSchedHist(m_c, false, "SCHED");
		assertEquals(0, h.retrieve("SCHED"));
		assertEquals(4, h.count());
		assertEquals("2024-02-28 23:59:59", h.getField(0, "START"));
		// Durations read days:hours:minutes:seconds.millis; across midnight, 23:59:59.000 to
		// 00:00:00.000 is one second.
		assertEquals("00:00:00:01.000", h.getField(0, "DURATION"));
		assertEquals("00:01:01:01.500", h.getField(1, "DURATION"));
		assertEquals("Purge", h.getField(1, "COMMAND"));
		assertEquals("ARCHIVE", h.getField(1, "AGENT"));
		// 08:00:00 on 2 March to 09:01:02 on 3 March is one day, one hour, one minute and two
		// seconds.
		assertEquals("01:01:01:02.000", h.getField(2, "DURATION"));
		assertEquals("Executable", h.getField(2, "AGENT"));
		assertEquals("/bin/backup", h.getField(2, "COMMAND"));
		assertEquals("FAILED", h.getField(2, "STATUS"));
		// a run whose start does not parse keeps its start as sent and no duration
		assertEquals("20240304", h.getField(3, "START"));
		assertEquals("", h.getField(3, "DURATION"));
		assertEquals("Scan", h.getField(3, "COMMAND"));
		h = new asysOperSchedHist(m_c, false, "SCHED");
		// Filtering by T2 keeps only its two runs.
		assertEquals(0, h.retrieve("SCHED", "T2"));
		assertEquals(2, h.count());
		assertEquals("T2", h.getField(1, "TASKID"));
		h = new asysOperSchedHist(m_c, false, "SCHED");
		// T3's single run keeps an empty duration under the filter as well.
		assertEquals(0, h.retrieve("SCHED", "T3"));
		assertEquals("", h.getField(0, "DURATION"));
	}

	@Test
	public void validateNamesTheFirstEmptyParameter() {
		asysOperTask task = new asysOperTask();
		task.setField("AGENT", "SCHED");
		task.setField("COMMANDID", "12");
		task.setField("SERVER", "127.0.0.1:" + m_srv.m_port);
		task.setParameterValue("parm1", "a");
		task.setParameterValue("parm2", "b");
		asysOperSchedParm p = new asysOperSchedParm(m_c, false);
		// Copies the task's agent, command id, server address and parameters into p; the server
		// address uses the base class server's port.
		p.get(task);
		assertEquals(0, p.validate());
		p.setParameterValue("parm2", "");
		// Emptying parm2 makes validate refuse, naming the parameter and the command id 12.
		assertEquals(3, p.validate());
		assertEquals("PARAMETER: parm2 MESSAGE: Command 12 needs a value for parm2", p.getLastError());
	}
}
