/*
 * Stand-in for the browser page that embeds the applet, and for the browser's Java plug-in that runs it.
 * Arguments: the <applet> parameters as name=value (idControl, appletId, needContentShow, sendSingleFile).
 * It creates the applet in a window, calls init() and start(), then reads the page script's calls from
 * standard input, one a line: a public method of the applet and its arguments, separated by tabs. It
 * prints what each call returns. A line "close", or the end of input, closes the page: stop() and
 * destroy(), which ends the program.
 */
package browser;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import ru.gardetra.webscan.scanner.ScannerUI;

public class AppletPage {

	public static void main(String[] args) throws Exception {
		final Map<String, String> parameters = new HashMap<>();
		for (String arg : args)
			parameters.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));

		ScannerUI applet = new ScannerUI();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		JFrame frame = new JFrame("Scanner page");
		frame.add(applet);
		frame.setSize(640, 480);
		applet.init();
		applet.start();
		frame.setVisible(true);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null && !line.equals("close")) {
			String[] call = line.split("\t", -1);
			Object[] arguments = Arrays.copyOfRange(call, 1, call.length);
			Method method = null;
			for (Method candidate : ScannerUI.class.getMethods())
				if (candidate.getName().equals(call[0]) && candidate.getParameterCount() == arguments.length)
					method = candidate;
			try {
				if (method == null)
					throw new NoSuchMethodException(line);
				Object result = method.invoke(applet, arguments);
				if (method.getReturnType() != void.class)
					System.out.println(call[0] + " = " + result);
			} catch (InvocationTargetException e) {
				System.out.println(call[0] + " failed: " + e.getCause());
			} catch (Exception e) {
				System.out.println("no such call: " + e);
			}
		}
		applet.stop();
		applet.destroy();
	}
}
