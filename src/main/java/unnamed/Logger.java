package unnamed;

import java.util.logging.Level;

/**
 * Registro de MozillaKeyStoreManager por java.util.logging, bajo el nombre de la clase que
 * escribe.
 */
public class Logger {

	public static void debug(Class<?> source, String message) {
		java.util.logging.Logger.getLogger(source.getName()).log(Level.FINE, message);
	}

	public static void warning(Class<?> source, String message) {
		java.util.logging.Logger.getLogger(source.getName()).log(Level.WARNING, message);
	}

	public static void error(Class<?> source, String message) {
		java.util.logging.Logger.getLogger(source.getName()).log(Level.SEVERE, message);
	}

	public static void error(Class<?> source, String message, Throwable error) {
		java.util.logging.Logger.getLogger(source.getName()).log(Level.SEVERE, message, error);
	}
}
