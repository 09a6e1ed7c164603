/*
 * Checks that a SunPKCS11 provider for NSS can be set up and its key store opened. It finds a
 * profile the same way A does and builds and prints a config text. It then configures the provider
 * from apiaApplet.cfg in the home directory, registers it first, prints all provider names and
 * loads the PKCS11 key store.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import sun.security.pkcs11.SunPKCS11;

public class B {

	public static void main(String[] args) throws Throwable {

		String name = "";
		File ffDir = new File(System.getProperty("user.home") + File.separator
				+ "/.mozilla/firefox");
		if (ffDir.exists() && ffDir.isDirectory()) {
			String[] list = ffDir.list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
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
		
		// This text is only printed, and the provider reads its settings from the file below, so
		// that file must already exist, for example as written by A.listAliases.
		String pkcs11Config = "name=NSS\n"+
			"slot=2\n" +
			"library=/usr/lib/firefox/libsoftokn3.so\n" +
			"nssArgs=\"configdir='" + System.getProperty("user.home") + "/.mozilla/firefox/" + name + "' certPrefix='' keyPrefix='' secmod='secmod.db' flags=readOnly\"\n\r";

		System.out.println(pkcs11Config);
		SunPKCS11 nss = (SunPKCS11) Security.getProvider("SunPKCS11").configure(System.getProperty("user.home")
				+ File.separator + "apiaApplet.cfg");
		Security.insertProviderAt(nss, 1);
		
		// Printing happens after insertion, so NSS is listed first if registration worked.
		for (Provider p: Security.getProviders())
			System.out.println("Provider: " + p.getName());
		
		KeyStore ks = KeyStore.getInstance("PKCS11", nss);
		// Any failure here propagates out of main, which declares Throwable.
		ks.load(null, "".toCharArray());
	}

}
