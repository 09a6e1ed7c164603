/*
 * Lists the certificates in a browser's NSS key database through the PKCS#11 provider. listAliases
 * picks a profile directory under ~/.mozilla/firefox and writes a provider config file that points
 * NSS at it. It then registers a configured SunPKCS11 provider as most preferred, loads its key
 * store and prints each alias with its certificate's serial number, then unregisters the provider.
 * main just runs it and prints any exception.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import sun.security.pkcs11.SunPKCS11;

public class A {

	public void listAliases() throws Exception {
		String name = "";
		File ffDir = new File(System.getProperty("user.home") + File.separator
				+ "/.mozilla/firefox");
		// name stays empty when the directory is absent or holds no match, so configdir then
		// points at the firefox directory itself.
		if (ffDir.exists() && ffDir.isDirectory()) {
			String[] list = ffDir.list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					// The suffix match ignores case, so "abc.Default" is accepted too.
					if (name.toLowerCase().endsWith(".default")) {
						return true;
					}
					return false;
				}
			});
			if (list != null) {
				// the last matching profile wins
				for (String ff : list) {
					name = ff;
				}
			}
		}
		InputStream library = getClass().getResourceAsStream("resources/libsoftokn3.so");
		if (library != null) {
			library.close();
		}

		// create the config
		File configFile = new File(System.getProperty("user.home"),
				"apiaApplet.cfg");
		if (!configFile.exists()) {
			configFile.createNewFile();
		}
		// FileWriter without append truncates, so the file holds only the lines written below.
		FileWriter fWriter = new FileWriter(configFile.getAbsoluteFile());
		BufferedWriter bw = new BufferedWriter(fWriter);
		bw.write("name = NSS\n");
		bw.write("slot = 2\n");
		bw.write("library = /usr/local/nss-3.11.4/lib/libsoftokn3.so\n");
		// For a profile "x1.default" this gives configdir HOME/.mozilla/firefox/x1.default, opened
		// read-only with empty cert and key prefixes.
		bw.write("nssArgs = " + "\"configdir='"
				+ System.getProperty("user.home") + "/.mozilla/firefox/" + name
				+ "' certPrefix='' keyPrefix='' secmod='secmod.db' flags=readOnly\"\n");

		// The writer must be closed before configure reads the file, or buffered lines may not be
		// on disk yet.
		bw.close();

		// configure returns a provider built from the file just written, which is why this path
		// matches configFile.
		SunPKCS11 nss = (SunPKCS11) Security.getProvider("SunPKCS11").configure(System.getProperty("user.home")
				+ File.separator + "apiaApplet.cfg");
		// Position 1 makes it the most preferred provider for later lookups.
		Security.insertProviderAt(nss, 1);
		KeyStore ks = KeyStore.getInstance("PKCS11", nss);
		ks.load(null, "".toCharArray());
		Enumeration<String> aliases = ks.aliases();
		String entry = null;
		X509Certificate cert;
		while (aliases.hasMoreElements()) {
			entry = aliases.nextElement();
			cert = (X509Certificate) ks.getCertificate(entry);

			System.out.println(entry + " " + cert.getSerialNumber());

		}

		// Removing it by name means later provider lookups in the same JVM no longer see this NSS
		// instance.
		Security.removeProvider(nss.getName());

	}

	public static void main(String[] args) {
		try {
			A app = new A();
			app.listAliases();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
