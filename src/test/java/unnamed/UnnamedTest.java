/*
 * Runs the command-line mains A, B and C of package unnamed as child java processes, and TestFinal
 * in-process, checking what they print or write. It also checks that MozillaKeyStoreManager takes
 * card modules only from the default Firefox profile. Tests that need NSS tools or libraries are
 * skipped where these are absent.
 */
package unnamed;

import static com.tortezo.sign.Fixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

import unnamed.MozillaKeyStoreManager.MozillaPkcs11Module;

/**
 * The command-line mains of package unnamed and MozillaKeyStoreManager's module discovery.
 */
public class UnnamedTest {

	static File dir = new File(TARGET, "test-unnamed");

	@Test
	void testFinalVerifiesItsSample() {
		// System.out is swapped for a buffer and restored in finally, even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			TestFinal.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// "[Lsun.security.pkcs.SignerInfo;" starts the default text of a SignerInfo array, so main
		// must have printed such an array and not null.
		assertTrue(printed.toString().startsWith("[Lsun.security.pkcs.SignerInfo;"), printed.toString());
	}

	@Test
	void aListsTheProfileAliasesAndBPutsNssFirst() throws Exception {
		// Skipped where that exact library file is missing.
		assumeTrue(new File("/usr/local/nss-3.11.4/lib/libsoftokn3.so").exists(), "the library path A writes is linked by .ci/run");
		File home = new File(dir, "a-home");
		KeyPair keys = keys();
		File p12 = new File(dir, "a.p12");
		dir.mkdirs();
		Files.write(p12.toPath(), p12(keys.getPrivate(), cert("CN=Luis Diaz", keys, null, null, -1, 365), "secret"));
		File profile = firefoxProfile(home, p12, "secret");
		// The child gets this test's class path, plus access from the unnamed module to the JDK's
		// internal PKCS#11 package.
		List<String> java = new ArrayList<String>(List.of("java", "-Duser.home=" + home,
				"--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
		java.add("unnamed.A");
		assertTrue(run(Map.of(), java.toArray(new String[0])).contains("user "));
		// A must also write apiaApplet.cfg in its home, naming the profile folder as configdir.
		assertTrue(Files.readString(new File(home, "apiaApplet.cfg").toPath()).contains("configdir='" + profile));
		// Swapping only the class name runs B with the same command. Its two Provider lines must
		// be adjacent and in this order.
		java.set(java.size() - 1, "unnamed.B");
		assertTrue(run(Map.of(), java.toArray(new String[0])).contains("Provider: SunPKCS11-NSS\nProvider: SUN\n"));
	}

	@Test
	void cSignsItsPdfWithItsP12() throws Exception {
		File folder = new File(dir, "c-run");
		// On a case-sensitive file system c:/tmp and C:/tmp are two separate relative folders. C
		// runs with folder as its working directory, so the PDF goes under c:/tmp and the store
		// under C:/tmp.
		new File(folder, "c:/tmp").mkdirs();
		new File(folder, "C:/tmp").mkdirs();
		Files.write(new File(folder, "c:/tmp/CAM_13568.pdf").toPath(), pdf());
		KeyPair keys = keys();
		Files.write(new File(folder, "C:/tmp/file.p12").toPath(), p12(keys.getPrivate(), cert("CN=Luis Diaz", keys, null, null, -1, 365), "<password>"));
		ProcessBuilder c = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "unnamed.C").directory(folder).inheritIO();
		// C must exit with 0 and leave c:/tmp/firmado.pdf with exactly one signature.
		assertEquals(0, c.start().waitFor());
		try (PDDocument signed = PDDocument.load(new File(folder, "c:/tmp/firmado.pdf"))) {
			assertEquals(1, signed.getSignatureDictionaries().size());
		}
	}

	@Test
	void findsTheCardModulesOfTheDefaultProfile() throws Exception {
		File firefox = new File(dir, "mkm-home/.mozilla/firefox");
		File profile = new File(firefox, "xyz.default");
		profile.mkdirs();
		new File(firefox, "other.default").mkdirs();
		// Profile0 is marked Default=1 and points at xyz.default; other.default is listed without
		// that mark.
		Files.writeString(new File(firefox, "profiles.ini").toPath(), "[General]\nStartWithLastProfile=1\n\n"
				+ "[Profile1]\nName=other\nIsRelative=1\nPath=other.default\n\n"
				+ "[Profile0]\nName=default\nIsRelative=1\nPath=xyz.default\nDefault=1\n");
		Files.writeString(new File(profile, "parent.lock").toPath(), "");
		Files.writeString(new File(profile, "opensc-pkcs11.so").toPath(), "");
		Files.writeString(new File(profile, "libcryptoki.so").toPath(), "");
		// libnetkey.so sits only in the non-default profile, so it must not show up among the
		// modules.
		Files.writeString(new File(new File(firefox, "other.default"), "libnetkey.so").toPath(), "");
		String home = System.getProperty("user.home");
		// user.home is redirected for the manager and restored in finally.
		System.setProperty("user.home", new File(dir, "mkm-home").getPath());
		try {
			MozillaKeyStoreManager manager = new MozillaKeyStoreManager();
			List<String> names = new ArrayList<String>();
			for (MozillaPkcs11Module module : manager.getCardModules()) {
				names.add(module.getName() + "=" + module.getLibrary().getName());
			}
			// Sorted, because the test does not assert the order that getCardModules returns.
			names.sort(null);
			assertEquals(List.of("Almacén de tarjetas externo=libcryptoki.so", "OpenSC=opensc-pkcs11.so"), names);
			assertEquals(new File(profile, "opensc-pkcs11.so"), manager.getModule("OpenSC", "alias").getLibrary());
			// The profile holds no DNIe module, so getModule gives null.
			assertNull(manager.getModule("DNIe", "alias"));
			manager.close();
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
