/*
 * Runs asysScript's main on a temporary script file and checks what it prints to System.out. The
 * arguments after the script path reach the script as parms, and out writes to System.out. A
 * thrown value or a runtime error is printed after any earlier output.
 */
package com.melrelix.apis;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** asysScript runs a script file with its arguments as parms and System.out as out. */
public class ScriptTest {
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Lets printed take any static main by method reference, such as asysScript::main.
	 */
	interface Main {
		void main(String[] args) throws Exception;
	}

	// What a program's main prints to System.out
	static String printed(Main program, String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, so output written before an exception is already in buf when the
		// finally block puts the old stream back.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			program.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString("UTF-8");
	}

	private String run(String script, String... parms) throws Exception {
		File f = m_tmp.newFile();
		Files.write(f.toPath(), script.getBytes("UTF-8"));
		// The script's path goes first and the parms follow it, so parms.length in the script
		// counts only the parms.
		String[] args = new String[parms.length + 1];
		args[0] = f.getPath();
		System.arraycopy(parms, 0, args, 1, parms.length);
		return printed(asysScript::main, args);
	}

	@Test
	public void scriptReadsParmsAndWritesOutOrReportsItsError() throws Exception {
		// Given the parms "sum", "2", "3" and "5", the loop adds 2+3+5=10, so the script prints
		// "sum=10 of 4".
		String out = run("var s = 0; for (var i = 1; i < parms.length; i++) s += parseInt(parms[i]);\n"
				+ "out.println(parms[0] + '=' + s + ' of ' + parms.length);", "sum", "2", "3", "5");
		assertEquals("sum=10 of 4", out.trim());

		out = run("out.println('before'); throw 'bad input';");
		assertTrue(out, out.startsWith("before"));
		assertTrue(out, out.contains("JavaScriptException --> bad input"));

		// With no parms the script prints 0. An undefined function must be reported as a plain
		// Exception with a ReferenceError, not as a JavaScriptException.
		out = run("out.println(parms.length);\nnoSuchFunction();");
		assertTrue(out, out.startsWith("0"));
		assertTrue(out, out.contains("Exception --> ReferenceError") && !out.contains("JavaScriptException"));
	}
}
