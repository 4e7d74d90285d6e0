package com.melrelix.apis;

import java.io.FileReader;
import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

public class asysScript {
	
    /**
     * args[0] is the script file; the remaining arguments are exposed to the script as "parms",
     * and System.out is exposed as "out".
     */
    public static void main(String args[]) {
		Context cx;
		Scriptable scope;
		Scriptable jsArgs;

		cx = Context.enter();
		scope = cx.initStandardObjects();
		Object jsArg = Context.toObject(System.out, scope);
		scope.put("out", scope, jsArg);
		// Throws an exception when no arguments are given, because the array length would be -1.
		String[] scriptParms = new String[args.length-1];
		for (int i=1; i<args.length; i++)
			scriptParms[i-1] = args[i]; 
		jsArgs = Context.toObject(scriptParms, scope);
		scope.put("parms", scope, jsArgs);
		FileReader fr = null;
		try {
			fr = new FileReader(args[0]);
						
			// Now evaluate the script file
			cx.evaluateReader(scope, fr, "<xvarmcmd>", 1, null);
		}	
		catch (JavaScriptException jse) {
			System.out.println("JavaScriptException --> " + jse.getMessage());
			return;
		}
		catch (Exception ex) {
			System.out.println("Exception --> " + ex.getMessage());
			return;
		}
		finally {
			// Context.exit() runs on every path, so the Context entered above is always released;
			// so is the script file's reader.
			Context.exit();
			try { if (fr != null) fr.close(); } catch (IOException e) {}
		}
    } 
	
}
