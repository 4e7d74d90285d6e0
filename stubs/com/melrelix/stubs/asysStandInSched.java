package com.melrelix.stubs;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * STAND-IN for the archive server's scheduler agent (not the real one): formats, run history
 * from a file, parameter check.
 */
public class asysStandInSched {
	// The run history file's columns, one run a line, times yyyyMMddHHmmssSSS
	private static final String[] HIST = {"taskid", "start", "end", "status", "type", "agent", "commanddesc"};
	private String m_histFile;

	public asysStandInSched(String histFile) {
		m_histFile = histFile;
	}

	// Answers 4019, 4013 and 4011 into r
	public boolean answer(asysTransact t, asysParmHashtable p, asysTransact r) throws Exception {
		if (t.m_cmd == 4019) {
			// The agent's datetime, date and time formats
			asysParmVector v = new asysParmVector();
			v.add("yyyy-MM-dd HH:mm:ss");
			v.add("yyyy-MM-dd");
			v.add("HH:mm:ss");
			r.m_data = v;
		}
		else if (t.m_cmd == 4013) {
			// The runs of the history file, all or those of PARM taskid
			asysParmList l = new asysParmList();
			BufferedReader in = (m_histFile == null) ? null : new BufferedReader(new FileReader(m_histFile));
			for (String line; in != null && (line = in.readLine()) != null; ) {
				String[] f = line.split(",", HIST.length);
				if (f.length < HIST.length || p != null && p.getValue("taskid").length() > 0 && !p.getValue("taskid").equals(f[0]))
					continue;
				asysParmHashtable h = new asysParmHashtable();
				for (int i = 0; i < HIST.length - 1; i++)
					h.setValue(HIST[i], f[i]);
				// An executable's run names the program instead of an agent command
				h.setValue(f[4].equalsIgnoreCase("XVARM") ? "commanddesc" : "executable", f[6]);
				l.add(h);
			}
			if (in != null)
				in.close();
			r.m_data = l;
		}
		else {
			// 4011: every parameter parm1..parmN of command t.m_subCmd needs a value
			for (int i = 1; p != null && p.m_table.containsKey("parm" + i); i++)
				if (p.getValue("parm" + i).length() == 0) {
					r.m_data = new asysParmNameValue("parm" + i, "Command " + t.m_subCmd + " needs a value for parm" + i);
					break;
				}
		}
		return true;
	}
}
