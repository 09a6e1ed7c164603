/*
 * Stand-in for the browser page that hosted the applet (the Java Plug-in's LiveConnect API,
 * gone from the JDK). Each call the applet makes on the page's window is printed on standard
 * output as name(arg1, arg2, ...).
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String name, Object... args) {
		StringBuilder line = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			line.append(i == 0 ? "" : ", ").append(args[i]);
		}
		System.out.println(line.append(')'));
		System.out.flush();
		return null;
	}
}
