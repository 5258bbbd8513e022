/*
 * Stand-in for the browser Java plug-in's bridge to the page's script. The page's script engine is not
 * rebuilt: the window prints each script it is handed on one line of standard output and returns null.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String method, Object[] args) {
		System.out.println("page> " + method + Arrays.toString(args));
		return null;
	}

	public Object eval(String script) {
		System.out.println("page> " + script);
		return null;
	}
}
