package com.tortezo.sign;

import static com.tortezo.sign.Fixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The Chrome and Firefox installers, run from their jars as a user runs them.
 */
public class InstallersIT {

	static File dir = new File(TARGET, "it-installers");

	static String install(String browser, File home, String... options) throws Exception {
		home.mkdirs();
		String[] command = new String[4 + options.length];
		command[0] = "java";
		command[1] = "-Duser.home=" + home;
		command[2] = "-jar";
		command[3] = new File(TARGET, browser + "-installer.jar").getPath();
		System.arraycopy(options, 0, command, 4, options.length);
		return run(Map.of("HOME", home.getPath()), command);
	}

	static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	@Test
	void chromeInstallerInstallsIntoThePathGiven() throws Exception {
		File home = new File(dir, "chrome-home");
		File path = new File(dir, "chrome-install");
		String log = install("chrome", home, "-silent", "-path=" + path);
		assertTrue(new File(path, "sign.jar").isFile());
		assertTrue(new File(path, "chromeLib").isDirectory());
		String script = read(new File(path, "script_chrome.sh"));
		assertTrue(script.contains("\"" + path + "/sign.jar\"") && script.contains(path + "/chromeLib"), script);
		String manifest = read(new File(path, "com.tortezo.sign.json"));
		assertTrue(manifest.contains("\"path\": \"" + path + "/script_chrome.sh\""), manifest);
		assertTrue(manifest.contains("chrome-extension://abcdefghijklmnopabcdefghijklmnop/"), manifest);
		assertEquals(manifest, read(new File(home, ".config/google-chrome/NativeMessagingHosts/com.tortezo.sign.json")));
		if (new File("/opt/google/chrome").isDirectory()) {
			assertTrue(read(new File("/opt/google/chrome/extensions/abcdefghijklmnopabcdefghijklmnop.json")).contains("external_update_url"));
			assertTrue(log.endsWith("Instalación finalizada.\n"), log);
		} else {
			assertTrue(log.contains("/opt/google/chrome/extensions"), log);
		}
		String text = talk(frame("{not json"), home, Map.of("JAVA_TOOL_OPTIONS", "-Duser.home=" + home), "bash", path + "/script_chrome.sh").getString("text");
		assertEquals("Hubo un error al parsear el JSON", text);
	}

	@Test
	void firefoxInstallerInstallsUnderHomeAndItsScriptAnswers() throws Exception {
		File home = new File(dir, "firefox-home");
		String log = install("firefox", home, "-silent");
		assertTrue(log.endsWith("Instalación finalizada.\n"), log);
		File path = new File(home, "Apia");
		assertTrue(new File(path, "sign.jar").isFile());
		String manifest = read(new File(path, "com.tortezo.sign.firefox.json"));
		assertTrue(manifest.contains("\"path\": \"" + path + "/script_firefox.sh\"") && manifest.contains("\"sign@tortezo.com\""), manifest);
		assertEquals(manifest, read(new File(home, ".mozilla/native-messaging-hosts/com.tortezo.sign.firefox.json")));
		assertTrue(new File(home, ".mozilla/extensions/{ec8030f7-c20a-464f-9b0e-13a3a9e97384}/sign@tortezo.com.xpi").isFile());
		String text = talk(frame("{not json"), home, Map.of("JAVA_TOOL_OPTIONS", "-Duser.home=" + home), "bash", path + "/script_firefox.sh").getString("text");
		assertEquals("Hubo un error al parsear el JSON", text);
	}

	@Test
	void installerOptions() throws Exception {
		String help = install("firefox", new File(dir, "help-home"), "-help");
		assertTrue(help.startsWith("Instalador de firma digital (Firefox) v3.0.0") && help.contains("-path=<ruta absoluta>"), help);
		String log = install("chrome", new File(dir, "bad-home"), "-silent", "-path=" + dir + "/missing/parent/folder");
		assertTrue(log.endsWith("Error: no se pudo crear la carpeta de instalación.\n"), log);
	}
}
