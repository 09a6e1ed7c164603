package com.tortezo.sign;

import static com.tortezo.sign.Fixtures.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import plugin.AppletHost;
import server.DocumentServer;
import sun.security.pkcs.PKCS7;

/**
 * The applet as the plug-in stand-in runs it (init, start), with the page stand-in printing the
 * calls the applet makes on the page.
 */
public class AppletIT {

	static File dir = new File(TARGET, "it-applet");
	static File srv = new File(dir, "srv");
	static HttpServer server;
	static KeyPair userKeys;
	static X509Certificate userCert;
	static byte[] userP12;
	ByteArrayOutputStream page = new ByteArrayOutputStream();

	@BeforeAll
	static void setUp() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the applet needs a display (Xvfb)");
		srv.mkdirs();
		KeyPair caKeys = keys();
		X509Certificate ca = cert("CN=Test Root CA", caKeys, null, null, -10, 3650);
		Files.write(new File(srv, "ca.pem").toPath(), ca.getEncoded());
		userKeys = keys();
		userCert = cert("CN=Ana Gomez, SERIALNUMBER=12345678", userKeys, ca, caKeys.getPrivate(), -1, 365);
		userP12 = p12(userKeys.getPrivate(), userCert, "secret");
		Files.write(new File(dir, "user.p12").toPath(), userP12);
		File home = new File(dir, "home");
		firefoxProfile(home, new File(dir, "user.p12"), "secret");
		System.setProperty("user.home", home.getPath());
		server = DocumentServer.start(0, srv, 0);
		refuseUnder(server, "/refused");
		Files.write(new File(srv, "doc.pdf").toPath(), pdf());
	}

	@AfterAll
	static void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	@BeforeEach
	void capturePage() {
		System.setOut(new PrintStream(page, true));
	}

	Sign applet(String... parameters) throws Exception {
		Properties params = new Properties();
		try (InputStream in = new FileInputStream("stubs/sample/applet.properties")) {
			params.load(in);
		}
		params.remove("hash_data_1");
		for (int i = 0; i < parameters.length; i += 2) {
			params.setProperty(parameters[i], parameters[i + 1]);
		}
		Sign applet = new Sign();
		new AppletHost(params, new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"), applet);
		applet.init();
		return applet;
	}

	/** The first component of exactly that class (and that text, for a button) inside the container. */
	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			if (c.getClass() == type && (text == null || text.equals(((JButton) c).getText()))) {
				return type.cast(c);
			}
			T inside = c instanceof Container ? find((Container) c, type, text) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	static JButton button(Container container, String text) {
		return find(container, JButton.class, text);
	}

	/** Types the password, clicks Continue and waits for the signing that it starts. */
	void continueWith(Sign applet, String password, String expected) throws Exception {
		find(applet, JPasswordField.class, null).setText(password);
		button(applet, "Continue").doClick();
		for (int i = 0; i < 300 && !page.toString().contains("changeContent(" + expected + ")"); i++) {
			Thread.sleep(100);
		}
	}

	void assertSignedAndConfirmed(Sign applet, String... objIds) throws Exception {
		assertTrue(page.toString().contains("changeContent(Signed)"), page.toString());
		JButton complete = button(applet, "Complete");
		assertTrue(complete.isEnabled());
		for (String id : objIds) {
			assertTrue(new File(srv, "received/" + id + ".properties").exists(), id);
		}
		complete.doClick();
		assertFalse(complete.isEnabled());
		assertTrue(page.toString().matches("(?s).*appletConfirm\\(true, \\d+\\).*"), page.toString());
		button(applet, "Exit").doClick();
		assertTrue(page.toString().matches("(?s).*appletClose\\(true, \\d+\\).*"), page.toString());
	}

	@Test
	void autoStartPanelSignsTheItemsOfTheUsersStore() throws Exception {
		Sign applet = applet("hash_data_0", "auto one", "obj_id_0", "a0", "hash_data_1", "auto two", "obj_id_1", "a1");
		applet.start();
		assertSignedAndConfirmed(applet, "a0", "a1");
		page.reset();
		applet.btnConf_click();
		applet.btnExit_click();
		JButton exit = button(applet, "Exit");
		exit.dispatchEvent(new MouseEvent(exit, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
		assertTrue(page.toString().matches("(?s)disableConfirm\\(\\)\\s+appletConfirm\\(true, \\d+\\)\\s+appletClose\\(true, \\d+\\)\\s+changeAriaLabel\\(Exit\\)\\s+"),
				page.toString());
	}

	@Test
	void autoStartPanelReportsASignatureThatTheServerDidNotStore() throws Exception {
		Sign applet = applet("dataReceptor", "refused", "hash_data_0", "not stored", "obj_id_0", "n0");
		applet.start();
		assertTrue(page.toString().contains("changeContent(Signing error)"), page.toString());
		assertFalse(button(applet, "Complete").isEnabled());
		page.reset();
		applet = applet("hash_data_0", "/doc.pdf", "is_pdf_0", "true", "out_url_0", "/refused", "obj_id_0", "n1");
		applet.start();
		assertTrue(page.toString().contains("changeContent(Signing error)"), page.toString());
		assertFalse(button(applet, "Complete").isEnabled());
	}

	@Test
	void browsePanelSignsWithAPickedCertificateAndRefusesAWrongPassword() throws Exception {
		Sign applet = applet("filePicker", "true", "hash_data_0", "browse one", "obj_id_0", "b0");
		applet.start();
		find(applet, JTextField.class, null).setText(new File(dir, "user.p12").getPath());
		continueWith(applet, "wrong", "Wrong certificate password");
		assertTrue(page.toString().contains("changeContent(Wrong certificate password)"), page.toString());
		assertFalse(button(applet, "Complete").isEnabled());
		continueWith(applet, "secret", "Signed");
		assertSignedAndConfirmed(applet, "b0");
		Properties fields = new Properties();
		try (InputStream in = new FileInputStream(new File(srv, "received/b0.properties"))) {
			fields.load(in);
		}
		assertTrue(new PKCS7(new Parser().decode(fields.getProperty("pkcs7"))).verify("browse one".getBytes("UTF-8")) != null);
	}

	@Test
	void tokenPanelSignsWithThePin() throws Exception {
		softhsmToken(new File(dir, "softhsm"), userKeys.getPrivate(), userCert);
		Sign applet = applet("NSSeToken", "true", "customTokenDriver", "/usr/lib/softhsm/libsofthsm2.so", "hash_data_0", "token one",
				"obj_id_0", "t0");
		applet.start();
		continueWith(applet, "1234", "Signed");
		assertSignedAndConfirmed(applet, "t0");
	}

	@Test
	void timeOutClosesTheAppletAfterASignature() throws Exception {
		File classes = new File(dir, "timeout");
		File conf = new File(classes, "com/tortezo/sign/conf/Configuration.properties");
		conf.getParentFile().mkdirs();
		try (InputStream in = Sign.class.getResourceAsStream("conf/Configuration.properties")) {
			Files.writeString(conf.toPath(), new String(in.readAllBytes(), "ISO-8859-1").replace("TIME_OUT=0", "TIME_OUT=500"));
		}
		Process host = new ProcessBuilder("java", "--limit-modules", "java.se,jdk.crypto.cryptoki,jdk.crypto.ec",
				"-Duser.home=" + System.getProperty("user.home"), "-cp", classes + File.pathSeparator + System.getProperty("java.class.path"),
				"plugin.AppletHost", "stubs/sample/applet.properties", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
				.redirectErrorStream(true).redirectOutput(new File(dir, "timeout.log")).start();
		assertTrue(host.waitFor(60, TimeUnit.SECONDS), "the applet did not close");
		assertTrue(new File(srv, "received/2.properties").exists());
	}
}
