/*
 * Stand-in for the browser's Java Plug-in: reads the applet's parameters from a properties file,
 * gives the applet its code base (the document-server stand-in's URL), shows it in a window and
 * runs init() then start().
 *
 * Usage: java --limit-modules ... -cp target/sign.jar plugin.AppletHost PARAMS.properties http://127.0.0.1:PORT/
 */
package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;

import com.tortezo.sign.Sign;

@SuppressWarnings("deprecation")
public class AppletHost implements AppletStub, AppletContext {

	private final Properties parameters = new Properties();
	private final URL codeBase;
	private final Applet applet;

	public AppletHost(Properties parameters, URL codeBase, Applet applet) {
		this.parameters.putAll(parameters);
		this.codeBase = codeBase;
		this.applet = applet;
		applet.setStub(this);
	}

	public static void main(String[] args) throws Exception {
		Properties parameters = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			parameters.load(in);
		}
		Sign applet = new Sign();
		new AppletHost(parameters, new URL(args[1]), applet);
		JFrame frame = new JFrame("Applet");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(450, 260);
		frame.setVisible(true);
		applet.init();
		frame.validate();
		applet.start();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	/**
	 * Gives the code base as the document base too, whereas in the Java Plug-in the document base
	 * is the URL of the page holding the applet.
	 */
	@Override
	public URL getDocumentBase() {
		return codeBase;
	}

	@Override
	public URL getCodeBase() {
		return codeBase;
	}

	@Override
	public String getParameter(String name) {
		return parameters.getProperty(name);
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
	}

	@Override
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	@Override
	public Image getImage(URL url) {
		return null;
	}

	/**
	 * Returns the one applet whatever the name, whereas AppletContext.getApplet gives null when no
	 * applet of that name is on the page.
	 */
	@Override
	public Applet getApplet(String name) {
		return applet;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	@Override
	public void showDocument(URL url) {
		System.out.println("showDocument " + url);
	}

	@Override
	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	@Override
	public void showStatus(String status) {
		System.out.println("status " + status);
	}

	@Override
	public void setStream(String key, InputStream stream) {
	}

	@Override
	public InputStream getStream(String key) {
		return null;
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
