package unnamed;

import java.security.Provider;
import java.security.Security;

/**
 * Almacen PKCS#11 externo (tarjeta) de un perfil de Firefox.
 */
public class MozillaPkcs11Manager {

	private Provider provider;

	/**
	 * Libera el almacen quitando su proveedor PKCS#11.
	 */
	public void close() {
		if (provider != null) {
			Security.removeProvider(provider.getName());
		}
		provider = null;
	}
}
